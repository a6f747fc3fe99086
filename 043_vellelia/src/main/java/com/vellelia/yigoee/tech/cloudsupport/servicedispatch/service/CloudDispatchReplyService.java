/*
 * Runs an incoming serialized service request on the local dispatcher and wraps the outcome.
 * doReply parses the body, lets an ILocalAuthHandler adjust it, converts the fileDatas argument to
 * typed objects, then dispatches locally. Any Throwable becomes an exception result. The raw body
 * is exposed to same-thread code through a thread-local, but only while doReply runs. The admin
 * handler reuses a cached backend session per user code and logs in again when that session has
 * expired.
 */
package com.vellelia.yigoee.tech.cloudsupport.servicedispatch.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.vellelia.distro.tech.yigocompatibility.ServiceDispatchFacade;
import com.vellelia.distro.tech.yigocompatibility.shadow.com.vellelia.yigo.mid.server.ServiceRequestShadow;
import com.vellelia.distro.tech.yigocompatibility.shadow.com.vellelia.yigo.mid.server.ServiceResponseShadow;
import com.vellelia.distro.tech.yigosupport.extension.exception.Misc;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.CacheFactoryWrapUtil;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.SessionUtils;
import com.vellelia.yes.struct.filedata.FileData;
import com.vellelia.yigo.cache.ICache;
import com.vellelia.yigoee.tech.cloudsupport.servicedispatch.intf.ILocalAuthHandler;
import com.vellelia.yigoee.tech.cloudsupport.servicedispatch.struct.CloudServiceResult;
import com.vellelia.yigoee.tech.cloudsupport.servicedispatch.util.CloudServiceResultHelper;

import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class CloudDispatchReplyService {
	private static final Logger log = LoggerFactory.getLogger(CloudDispatchReplyService.class);
	/**
	 * Defaults to "admin" when the property is not configured.
	 */
	@Value("${distro.tech.cloudsupport.dispatch.service-dispatcher.admin-user:admin}")
	private String adminUserCode;
	
	/**
	 * Holds the raw request body for the current thread; getYigoServiceRequestData returns null
	 * outside a doReply call.
	 */
	private static final ThreadLocal<String> REQUEST_DATA_HOLDER = new ThreadLocal<>();
	
	public static final String getYigoServiceRequestData() {
		return REQUEST_DATA_HOLDER.get();
	}
	
	public CloudServiceResult doReply(String reqData, ILocalAuthHandler authHandler) {
		try {
			// Set before dispatch so that code reached through processLocalDispatcher on this
			// thread can read the unparsed body.
			REQUEST_DATA_HOLDER.set(reqData);
			ServiceRequestShadow sentReq = JSON.parseObject(reqData, ServiceRequestShadow.class);
			sentReq = authHandler.process(sentReq);
			
			ServiceResponseShadow newResp = new ServiceResponseShadow();
			// Must run before dispatch so local services see a List of FileData, not raw JSON.
			this.correctFileDatasArg(sentReq);
			ServiceDispatchFacade.processLocalDispatcher(sentReq, newResp);
			return CloudServiceResultHelper.buildData(newResp.getResult());
		}catch(Throwable e) {
			log.error("Reply ["+reqData+"] error", e);
			//有可能是Throwable而非Exception
			return CloudServiceResultHelper.buildExceptionData(e);
		}finally {
			// Cleared in finally so a pooled thread never exposes a previous request's body.
			REQUEST_DATA_HOLDER.remove();
		}
	}
	
	private void correctFileDatasArg(ServiceRequestShadow sentReq) {
		// A non-JSONArray value here raises ClassCastException, which doReply turns into an
		// exception result.
		JSONArray fileDataJson = (JSONArray) sentReq.getParameterMap().get("fileDatas");
		if(null != fileDataJson) {
			// Round-trips through a JSON string to rebuild the elements as typed FileData objects.
			List<FileData> fileDatas = JSONArray.parseArray(fileDataJson.toJSONString(), FileData.class);
			sentReq.getParameterMap().put("fileDatas", fileDatas);
		}
	}
	
	public ILocalAuthHandler buildBlankAuthHandler() {
		return new ILocalAuthHandler() {
			@Override
			public ServiceRequestShadow process(ServiceRequestShadow serviceRequest) {
				return serviceRequest;
			}
		};
	}
	
	public ILocalAuthHandler buildAdminAuthHandler() {
		return new ILocalAuthHandler() {
			@Override
			public ServiceRequestShadow process(ServiceRequestShadow serviceRequest) {
				try {
					// adminUserCode is read when the handler runs, not when it is built.
					String clientId = fetchClientID(adminUserCode);
					log.info("'管理员' 用户 ["+adminUserCode+"] 使用的会话 ClientID="+clientId+" .");
					serviceRequest.setClientID(clientId);
					return serviceRequest;
				} catch (Throwable e) {
					// rethrow never returns normally; the return form only lets the method
					// type-check while throwing the converted exception.
					return ExceptionUtils.rethrow(
							Misc.convertToYigoException(e, log));
				}
			}
		};
	}
	
	/**获取 clientId
	 * @param userCode
	 * @return
	 */
	private static String fetchClientID(String userCode) {
		// The cache is named after this class and keyed by user code, so each user shares one
		// session across requests.
		ICache<String> userSessionCache = CacheFactoryWrapUtil.getCache(CloudDispatchReplyService.class.getName());
		
		String cacheKey = userCode;
		String clientId = userSessionCache.get(cacheKey);
		// If the cached id has no live login session (for example, on first use or after expiry),
		// a new backend login is made and its id replaces the cached one.
		if(null == SessionUtils.getLoginSession(clientId)) {
			clientId = SessionUtils.loginBackend(userCode);
			userSessionCache.put(cacheKey, clientId);
		}
		return clientId;
	}
}
