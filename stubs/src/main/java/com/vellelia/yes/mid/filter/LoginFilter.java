/*
 * Stand-in (stubs/) for the Yigo platform's LoginFilter: lets a request through when its client id
 * ("clientID" parameter, else cookie) has a session, else redirects to the login page (init parameter
 * "loginpage"). Init parameters: encoding (request encoding), loginpage, style.
 */
package com.vellelia.yes.mid.filter;

import com.vellelia.yigo.mid.session.SessionInfoProviderHolder;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class LoginFilter implements Filter {
	protected String encoding;
	protected String loginPage;
	protected String style;

	@Override
	public void init(FilterConfig config) throws ServletException {
		encoding = config.getInitParameter("encoding");
		loginPage = config.getInitParameter("loginpage");
		style = config.getInitParameter("style");
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		if (StringUtils.isNotBlank(encoding)) {
			req.setCharacterEncoding(encoding);
		}
		String clientID = req.getParameter("clientID");
		if (StringUtils.isBlank(clientID)) {
			clientID = getCookieValue(req, "clientID");
		}
		if (null != SessionInfoProviderHolder.find(clientID)) {
			chain.doFilter(request, response);
			return;
		}
		String page = StringUtils.defaultIfBlank(loginPage, "/login.page");
		((HttpServletResponse) response).sendRedirect(req.getContextPath() + (page.startsWith("/") ? page : "/" + page));
	}

	protected String getCookieValue(HttpServletRequest request, String name) {
		if (null != request.getCookies()) {
			for (Cookie c : request.getCookies()) {
				if (name.equals(c.getName())) {
					return c.getValue();
				}
			}
		}
		return null;
	}

	@Override
	public void destroy() {
	}
}
