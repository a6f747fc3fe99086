/*
 * Servlet filter that lets requests through only once the instance is ready: each call asks the
 * injected manager for the current status, and anything other than READY gets a redirect to the
 * waiting page instead of reaching the rest of the chain.
 */
package com.vellelia.distro.tech.bootsupport.starter.filter;

import com.vellelia.distro.tech.bootsupport.starter.runtime.YigoInstanceManager;
import com.vellelia.distro.tech.bootsupport.starter.runtime.model.InstanceStatus;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 定义过滤器
 */
public class InitListenerFilter implements Filter {

	/**
	 * Queried on every request rather than cached, so a status change takes effect on the next
	 * call.
	 */
	private YigoInstanceManager yigoInstanceManager;

	public InitListenerFilter(YigoInstanceManager yigoInstanceManager) {
		this.yigoInstanceManager = yigoInstanceManager;
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {

		InstanceStatus instanceStatus = yigoInstanceManager.getInstanceStatus();

		if (!instanceStatus.getStatus().equals(InstanceStatus.Status.READY)) {
			// 实例未就绪,重定向到等待页面
			HttpServletResponse response = (HttpServletResponse) servletResponse;
			// Resolved against the context root: a path relative to "/servlet/x" would land inside
			// this filter's own "/servlet/*" mapping again.
			response.sendRedirect(((HttpServletRequest) servletRequest).getContextPath() + "/waitting.html");
			// Returning without invoking the chain keeps the unready request from reaching its
			// target.
			return;
		}
		// Reached only when the status equals READY.
		filterChain.doFilter(servletRequest, servletResponse);
	}

}
