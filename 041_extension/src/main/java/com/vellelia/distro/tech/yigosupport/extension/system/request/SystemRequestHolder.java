package com.vellelia.distro.tech.yigosupport.extension.system.request;

import com.vellelia.distro.tech.commons.basis.trace.TraceUtil;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * 正在执行的 HTTP 请求: 当前线程的请求及全部在途请求, 由 TracePrepareFilter 维护
 */
public class SystemRequestHolder {

	private static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<>();
	private static final Map<String, HttpServletRequest> ALIVE_REQUESTS = new ConcurrentHashMap<>();

	/**
	 * Marks the request as running on this thread. It keeps the thread's trace id as request
	 * attribute {@link TraceUtil#X_B3_TRACEID}; the key returned is for {@link #release(String)}.
	 */
	public static String hold(HttpServletRequest request) {
		String key = TraceUtil.getSpanId() + "@" + Integer.toHexString(System.identityHashCode(request));
		request.setAttribute(TraceUtil.X_B3_TRACEID, TraceUtil.getTraceId());
		ALIVE_REQUESTS.put(key, request);
		CURRENT_REQUEST.set(request);
		return key;
	}

	public static void release(String key) {
		ALIVE_REQUESTS.remove(key);
		CURRENT_REQUEST.remove();
	}

	public static HttpServletRequest getCurrentRequest() {
		return CURRENT_REQUEST.get();
	}

	public static Map<String, HttpServletRequest> getAliveRequests() {
		return Collections.unmodifiableMap(ALIVE_REQUESTS);
	}
}
