/*
 * Connects SqlQueryCache to the current servlet request. A default RequestContext bean is
 * registered only when no other one exists. It looks up the request bound to the current thread
 * and wraps it in HttpRequest. The setter injection then hands whichever RequestContext bean
 * exists to SqlQueryCache's static holder. HttpRequest stores values as request attributes, so
 * they live only as long as one request.
 */
package com.vellelia.distro.tech.bootsupport.starter.configurer;

import com.vellelia.distro.tech.yigosupport.extension.cache.SqlQueryCache;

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
    public SqlQueryCache.RequestContext getRequestContext() {
        return new SqlQueryCache.RequestContext() {
            @Override
            public SqlQueryCache.Request getRequest() {
                HttpServletRequest request = null;
                // Returns null on threads that are not serving a request, such as scheduled tasks,
                // and getRequest then returns null as well.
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
    }

    @Lazy
    @Autowired
    public void setRequestContext(SqlQueryCache.RequestContext context) {
        SqlQueryCache.setRequestContext(context);
    }

    public static class HttpRequest implements SqlQueryCache.Request {

        private HttpServletRequest request;

        public HttpRequest(HttpServletRequest request) {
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
