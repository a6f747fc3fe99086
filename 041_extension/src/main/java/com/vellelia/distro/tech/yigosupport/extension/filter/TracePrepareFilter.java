/*
 * Servlet filter that hands each HTTP request to TraceUtil.wrapFilter (logging at DEBUG) and,
 * inside that callback, registers the request with SystemRequestHolder while the rest of the chain
 * runs. Hold is called inside the callback, so it reads TraceUtil's ids from within the wrapped
 * call. Release sits in a finally block, so the request leaves the holder even when a later filter
 * throws.
 */
package com.vellelia.distro.tech.yigosupport.extension.filter;

import com.vellelia.distro.tech.commons.basis.trace.TraceUtil;
import com.vellelia.distro.tech.yigosupport.extension.system.request.SystemRequestHolder;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * 为每个 HTTP 请求准备 Trace ID (MDC), 并在执行期间登记到 SystemRequestHolder
 */
public class TracePrepareFilter implements Filter {

	private static final Logger log = LoggerFactory.getLogger(TracePrepareFilter.class);

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
			throws IOException, ServletException {
		// Non-HTTP requests pass straight through, untraced and unregistered.
		if (!(req instanceof HttpServletRequest) || !(resp instanceof HttpServletResponse)) {
			chain.doFilter(req, resp);
			return;
		}
		HttpServletRequest request = (HttpServletRequest) req;
		TraceUtil.wrapFilter(request, (HttpServletResponse) resp, (rq, rs) -> {
			String key = SystemRequestHolder.hold(request);
			try {
				chain.doFilter(rq, rs);
			} finally {
				SystemRequestHolder.release(key);
			}
		}, log, Level.DEBUG);
	}
}
