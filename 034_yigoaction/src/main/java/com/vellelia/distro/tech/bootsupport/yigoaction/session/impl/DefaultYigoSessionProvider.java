/*
 * Finds the client ID for the current web request by checking, in order, the request attribute,
 * the header, the cookie and the HTTP session attribute, each under the name clientID. The first
 * value that is not blank wins and is logged. If every source is blank or absent, or no request is
 * bound to the thread, the result is null.
 */
package com.vellelia.distro.tech.bootsupport.yigoaction.session.impl;

import com.vellelia.distro.tech.bootsupport.yigoaction.session.YigoSessionProvider;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.util.WebUtils;

/**
 * 从 client request 和 session 中找到 yigo session 的默认方法
 */
public class DefaultYigoSessionProvider implements YigoSessionProvider {
	
	private static Logger log = LoggerFactory.getLogger(DefaultYigoSessionProvider.class);

	public static final String CLIENT_ID_VAR_NAME = "clientID";
		
	@Override
	public String getSessionClientID() {
		//尝试按多种方法找 yigo sessionid
		String clientId = null;
		// RequestContextHolder returns null when no request attributes are bound to the current
		// thread, so calls made outside a request get null here.
		ServletRequestAttributes ra = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
		if (null == ra) {
			return null;
		}
		{
			//从 request attribute
			clientId = (String) ra.getAttribute(CLIENT_ID_VAR_NAME, RequestAttributes.SCOPE_REQUEST);
			if(StringUtils.isNotBlank(clientId)) {
				log.debug("从 request attribute `{}` 中获取 ClientID={}", CLIENT_ID_VAR_NAME, clientId);
				return clientId;
			}
		}

		HttpServletRequest req = ra.getRequest();
		{
			//从 header
			clientId = req.getHeader(CLIENT_ID_VAR_NAME);
			// Blank values fall through to the next source: a header of "  " with a cookie of
			// "abc" gives "abc".
			if(StringUtils.isNotBlank(clientId)) {
				log.debug("从 request header `{}` 中获取 ClientID={}", CLIENT_ID_VAR_NAME, clientId);
				return clientId;
			}
		}
		{
			//从 cookie
			Cookie c = WebUtils.getCookie(req, CLIENT_ID_VAR_NAME);
			if (null != c) {
				clientId = c.getValue();
				if(StringUtils.isNotBlank(clientId)) {
					log.debug("从 cookie `{}` 中获取 ClientID={}", CLIENT_ID_VAR_NAME, clientId);
					return clientId;
				}
			}
		}
		{
			//从 session
			HttpSession ses = req.getSession();
			// getSession() on the line above creates a session when the request has none, so this
			// last lookup can start a new HTTP session.
			clientId = (String) ses.getAttribute(CLIENT_ID_VAR_NAME);
			if(StringUtils.isNotBlank(clientId)) {
				log.debug("从 session attribute `{}` 中获取 ClientID={}", CLIENT_ID_VAR_NAME, clientId);
				return clientId;
			}
		}

		//实在不知道当前 client 是谁了 - 这里应该返回 null
		return null;
	}
	
}
