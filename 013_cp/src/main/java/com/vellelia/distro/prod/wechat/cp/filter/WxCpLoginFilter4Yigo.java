/*
 * Handles WeChat Work requests: it finds the agent id, reuses an existing login session when one
 * exists, and otherwise redirects to a page that starts the login. The agent id comes from the
 * decrypted "yigoCode" parameter when that is present, and from the plain "wxCpAgentId" parameter
 * when it is not. The client id comes from a parameter or, failing that, a cookie. A request is
 * forwarded to a custom path only if it has no yigoCode, has a live session and gives a path that
 * passes isForwardablePath. Every other request is redirected.
 */
package com.vellelia.distro.prod.wechat.cp.filter;

import com.vellelia.distro.prod.wechat.common.enums.YigoWxCpErrorMsgEnum;
import com.vellelia.distro.prod.wechat.common.util.WxErrorBuilderUtil;
import com.vellelia.distro.prod.wechat.cp.WxCpConfiguration;
import com.vellelia.distro.prod.wechat.cp.impl.GetWXConfigInfo;
import com.vellelia.distro.prod.wechat.cp.util.CpAppHelper;
import com.vellelia.distro.prod.wechat.cp.util.WxUtils;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.SessionUtils;
import com.vellelia.yes.mid.filter.LoginFilter;
import com.vellelia.yigo.mid.para.SysPara;
import com.vellelia.yigo.mid.rsa.RSAMidUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class WxCpLoginFilter4Yigo extends LoginFilter {

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
	    throws IOException, ServletException {
	HttpServletRequest req = (HttpServletRequest) servletRequest;
	// If the request has no query string, getQueryString returns null and the text "null" follows
	// the "?".
	String requestUrl = req.getRequestURL() + "?" + req.getQueryString();
	String decryptParamsStr = null;
	String agentId = null;
	Map<String, String> queryParamsMap = CpAppHelper.getUrlPramNameAndValue(requestUrl);
	String yigoCodePara = queryParamsMap.get("yigoCode");
	if (StringUtils.isNotEmpty(yigoCodePara)) {
	    try {
		// The decrypted text is read as a query string by putting it after the request URL, so the
		// agent id must appear in it as wxCpAgentId=<id>. Any failure here is rethrown unchecked.
		decryptParamsStr = RSAMidUtil.decryptByPrivate(SysPara.getInstance().get("PrivateKey"), yigoCodePara);
		Map<String, String> decryptParams = CpAppHelper
			.getUrlPramNameAndValue(req.getRequestURL() + "?" + decryptParamsStr);
		agentId = decryptParams.get("wxCpAgentId");
	    } catch (Throwable e) {
		ExceptionUtils.rethrow(e);
	    }
	} else {
	    agentId = req.getParameter("wxCpAgentId");
	}
	HttpServletResponse resp = (HttpServletResponse) servletResponse;
	String clientId = req.getParameter("clientID");
	if (StringUtils.isBlank(clientId)) {
	    // A parameter takes priority over the cookie of the same name.
	    clientId = getCookieValue(req, "clientID");
	}
	if (StringUtils.isBlank(agentId)) {
	    // rethrow throws the built error, so nothing below runs without an agent id.
	    ExceptionUtils.rethrow(WxErrorBuilderUtil.builder(YigoWxCpErrorMsgEnum.CODE_1010));
	}
	boolean localIsLogin = null != SessionUtils.getLoginSession(clientId);// 会话保持验证
	// This runs for every request that gets this far, whichever branch follows. A non-numeric
	// agent id makes parseInt throw.
	this.prepareGetWXConfigInfo(agentId);

	// A request that carries a yigoCode always goes through the redirect, even when a session
	// exists.
	if (StringUtils.isEmpty(decryptParamsStr) && localIsLogin) {
	    String wxCpServletPath = null;// 支持微信企业号自定义目标Path的模式.
	    // A path given in the request is saved as a cookie, so later requests without the
	    // parameter reuse it.
	    if (StringUtils.isNotEmpty(wxCpServletPath = req.getParameter("wxCpServletPath"))) {
		resp.addCookie(new Cookie("wxCpServletPath", req.getParameter("wxCpServletPath")));
	    } else {
		wxCpServletPath = getCookieValue(req, "wxCpServletPath");
	    }
	    // Sets the cookie again, so the client id found from either source persists.
	    resp.addCookie(new Cookie("clientID", clientId));
	    if (StringUtils.isEmpty(wxCpServletPath) || !isForwardablePath(req, wxCpServletPath)) {
		this.redirectIntoYigo(agentId, req, resp);
	    } else {
		req.getRequestDispatcher(wxCpServletPath).forward(req, resp);
	    }
	} else {
	    this.redirectIntoYigo(agentId, req, resp);
	}
    }

    /**
     * Sends the browser to wechat/intoyigo.html with the agent id, the context path and the
     * URL-encoded original URL, so the page can return there afterwards.
     */
    private void redirectIntoYigo(String agentId, HttpServletRequest req, HttpServletResponse resp) throws IOException {
	// 中转页面
	String qs = req.getQueryString();
	String refer = URLEncoder.encode(req.getRequestURL().toString().concat(StringUtils.isBlank(qs) ? "" : "?" + qs),
		"UTF-8");
	String redirectUrl = WxUtils.getServletUrl(req) + "wechat/intoyigo.html?wxCpAgentId=" + agentId
		+ "&ctxPath=" + req.getContextPath() + "&referUrl=" + refer;
	resp.sendRedirect(redirectUrl);
    }

    /**
     * Resolves the path the way a dispatcher would and rejects it if it leaves the root or begins
     * with WEB-INF or META-INF. Example: servlet path "/app/page" and path "../WEB-INF/x.jsp" give
     * "/app/../WEB-INF/x.jsp". The ".." removes "app", so the first segment is WEB-INF and the
     * result is false.
     */
    private static boolean isForwardablePath(HttpServletRequest req, String path) throws IOException {
	String p = path.replace('\\', '/');
	int q = p.indexOf('?');
	if (q >= 0) {
	    p = p.substring(0, q);
	}
	try {
	    // '+' is escaped first so that decode keeps it as a literal plus and does not turn it into
	    // a space. Malformed percent escapes make the path rejected.
	    p = URLDecoder.decode(p.replace("+", "%2B"), "UTF-8");
	} catch (IllegalArgumentException e) {
	    return false;
	}
	if (!p.startsWith("/")) {
	    String sp = req.getServletPath();
	    // A relative path is joined to the directory of the servlet path. If the servlet path has
	    // no '/', the prefix is empty.
	    p = sp.substring(0, sp.lastIndexOf('/') + 1) + p;
	}
	Deque<String> segs = new ArrayDeque<>();
	for (String seg : p.replace('\\', '/').split("/")) {
	    // Matrix parameters after ';' are dropped so they cannot hide a "." or ".." segment.
	    int sc = seg.indexOf(';');
	    if (sc >= 0) {
		seg = seg.substring(0, sc);
	    }
	    if (seg.isEmpty() || ".".equals(seg)) {
		continue;
	    }
	    if ("..".equals(seg)) {
		if (segs.isEmpty()) {
		    // A ".." with nothing left to remove would climb above the root.
		    return false;
		}
		segs.removeLast();
		continue;
	    }
	    segs.addLast(seg);
	}
	String first = segs.peekFirst();
	// An empty result, which is the root, is allowed.
	return first == null || !(first.equalsIgnoreCase("WEB-INF") || first.equalsIgnoreCase("META-INF"));
    }

    private void prepareGetWXConfigInfo(String agentId) {
	String corpSecret = WxCpConfiguration.getCpSvc(Integer.parseInt(agentId)).getWxCpConfigStorage()
		.getCorpSecret();
	GetWXConfigInfo.setAppSecretKey(corpSecret);
    }
}
