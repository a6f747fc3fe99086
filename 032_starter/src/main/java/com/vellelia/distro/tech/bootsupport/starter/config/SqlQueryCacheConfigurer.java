/*
 * Gives SqlQueryCache access to the current HTTP request. A RequestContext bean reads Spring's
 * thread-bound request attributes and wraps the servlet request in HttpRequest, and a setter
 * passes that context to SqlQueryCache's static holder.
 */
package com.vellelia.distro.tech.bootsupport.starter.config;

import com.vellelia.distro.tech.yigosupport.extension.cache.SqlQueryCache;
import com.vellelia.distro.tech.yigosupport.extension.cache.SqlQueryCache.Request;
import com.vellelia.distro.tech.yigosupport.extension.cache.SqlQueryCache.RequestContext;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Configuration
public class SqlQueryCacheConfigurer {
	
	@Bean
	@ConditionalOnMissingBean
	public RequestContext getRequestContext() {
		RequestContext requestContext = new RequestContext() {
			@Override
			public Request getRequest() {
				// This returns null when the calling thread has no bound request, so callers of
				// getRequest must handle null.
				HttpServletRequest request = null;
				RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
				if (null != requestAttributes) {
					request = ((ServletRequestAttributes) requestAttributes).getRequest();
				}
				if (null != request) {
					return new HttpRequest(request);
				}

				return null;
			}
		};
		return requestContext;
	}
	
	@Lazy
	@Autowired
	public void setRequestContext(RequestContext requestContext) {
		SqlQueryCache.setRequestContext(requestContext);
	}
	
	/**
	 * Attributes are forwarded to the servlet request, so values stored through this wrapper last
	 * only for that request.
	 */
	public static class HttpRequest implements Request {
		
		private HttpServletRequest request;

		public HttpRequest(HttpServletRequest request) {
			super();
			this.request = request;
		}
		
		@Override
		public Object getAttribute(String key) {
			return this.request.getAttribute(key);
		}

		@Override
		public void setAttribute(String key, Object value) {
			this.request.setAttribute(key, value);
		}
		
	}

}
