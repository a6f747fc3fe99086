/*
 * Builds per-service dispatchers that run a request remotely instead of locally. Each dispatcher
 * serializes the request to JSON and POSTs it to postUrl + "/" + the service id, carrying B3 trace
 * headers taken from the logging MDC. It then unwraps the returned CloudServiceResult into a plain
 * result. Remote failures are stored on the response object rather than thrown.
 */
package com.vellelia.yigoee.tech.cloudsupport.servicedispatch.impl;

import com.alibaba.fastjson.JSON;
import com.vellelia.distro.tech.yigocompatibility.shadow.com.vellelia.yigo.mid.server.ServiceRequestShadow;
import com.vellelia.distro.tech.yigocompatibility.shadow.com.vellelia.yigo.mid.server.ServiceResponseShadow;
import com.vellelia.distro.tech.yigocompatibility.shadow.com.vellelia.yigo.mid.server.dispatcher.IServiceDispatcherShadow;
import com.vellelia.yigoee.tech.cloudsupport.servicedispatch.intf.ICloudServiceDispatcherProvider;
import com.vellelia.yigoee.tech.cloudsupport.servicedispatch.struct.CloudServiceResult;
import com.vellelia.yigoee.tech.cloudsupport.servicedispatch.struct.ServiceIdParts;
import com.vellelia.yigoee.tech.cloudsupport.servicedispatch.util.CloudServiceResultHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

/**
 * 使用 RestTemplate 的客户端服务提供
 */
public class RestTemplateServiceDispatcherProvider implements ICloudServiceDispatcherProvider {
	private static final Logger log = LoggerFactory.getLogger(RestTemplateServiceDispatcherProvider.class);
	/**
	 * Shared by every dispatcher built by this provider, since the inner class reads it from the
	 * enclosing instance.
	 */
	private RestTemplate restTemplate;
	private String postUrl;
	
	/**
	 * @param restTemplate
	 * @param postUrl 服务请求的基础 URL, 后面会拼接 "/" 和服务ID
	 */
	public RestTemplateServiceDispatcherProvider(RestTemplate restTemplate, 
			String postUrl) {
		this.restTemplate = restTemplate;
		this.postUrl = postUrl;
	}

	@Override
	public IServiceDispatcherShadow build(ServiceIdParts serviceIdParts) {
		return new DispatcherShadow(serviceIdParts);
	}
	
	/**
	 * Non-static so that each instance uses the outer provider's restTemplate and postUrl; it
	 * holds only the service id parts for one call target.
	 */
	public class DispatcherShadow implements IServiceDispatcherShadow {
		private ServiceIdParts serviceIdParts;
		private DispatcherShadow(ServiceIdParts serviceIdParts) {
			this.serviceIdParts = serviceIdParts;
		}
		
		/**
		 * Copies the current thread's trace ids from the MDC so the remote side can join the same
		 * trace.
		 */
		private HttpHeaders buildTraceHeaders() {
			HttpHeaders hd = new HttpHeaders();
			hd.set("x-b3-traceid", MDC.get("x-b3-traceid"));
			hd.set("x-b3-parentspanid", MDC.get("x-b3-parentspanid"));
			hd.set("x-b3-spanid", MDC.get("x-b3-spanid"));
			return hd;
		}
		
		@Override
		public void processService(ServiceRequestShadow req, ServiceResponseShadow resp) throws IllegalAccessException {
			// Serialization sits outside the try, so a failure here propagates to the caller
			// instead of being recorded on resp.
			String reqJson = JSON.toJSONString(req);
			try {
				String url = postUrl + "/" + this.serviceIdParts.toServiceId();
				HttpHeaders traceHeaders = this.buildTraceHeaders();
				CloudServiceResult respData = restTemplate.exchange(url, HttpMethod.POST, 
						new HttpEntity<String>(reqJson, traceHeaders), CloudServiceResult.class).getBody();
				// The helper turns the wrapped response back into the bare result the local caller
				// expects.
				Object result = CloudServiceResultHelper.extractData(respData);
				
				resp.setResult(result);
			}catch(Exception e) {
				log.error(e.getMessage(), e);
				resp.setException(e);
			}
		}
	}

}
