/*
 * A servlet filter that sets two security response headers on every response before passing the
 * request down the chain.
 */
package com.vellelia.distro.tech.bootsupport.starter.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * 默认安全过滤器: 为所有响应加上基本的安全响应头
 */
public class DefaultSecurityFilter implements Filter {

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		// The cast assumes an HTTP response. Any other kind of response would throw
		// ClassCastException here.
		HttpServletResponse httpResp = (HttpServletResponse) response;
		// 禁止浏览器猜测内容类型, 页面只允许被同源页面嵌入
		httpResp.setHeader("X-Content-Type-Options", "nosniff");
		httpResp.setHeader("X-Frame-Options", "SAMEORIGIN");
		// The headers are set before the chain runs, so they are in place before later filters or
		// servlets can commit the response.
		chain.doFilter(request, response);
	}

}
