/*
 * Creates and checks encrypted cross-service auth strings. build turns a CrossAuthData into JSON,
 * encrypts it with an RSA public key and Base64-encodes it. doCheck reverses this through decrypt
 * with the matching private key, then asks the providers in order for the caller's token setting.
 * It passes only when checkTokenData finds an equal token and an apply time inside the drift
 * window. The provider list is static state shared by all callers, so setup must run before
 * doCheck.
 */
package com.vellelia.distro.tech.commons.basis.auth;

import com.vellelia.distro.tech.commons.basis.auth.crossauth.CrossAuthData;
import com.vellelia.distro.tech.commons.basis.auth.crossauth.CrossAuthTokenSetting;
import com.vellelia.distro.tech.commons.basis.auth.crossauth.ICrossAuthTokenSettingProvider;
import com.vellelia.yes.common.encrypt.RSA;
import com.vellelia.yes.common.util.Base64;
import com.vellelia.distro.tech.commons.basis.dependency.DependencySortCore;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrossAuthUtil {
	private static Logger logger = LoggerFactory.getLogger(CrossAuthUtil.class);
	
	public static final String AUTH_WILDCARD = "x-bk-cross-auth";
	private static List<ICrossAuthTokenSettingProvider> providers;
	
	public static void setup(List<ICrossAuthTokenSettingProvider> providers) {
		// The sorted order is the lookup priority, because matchReleatdTokenSetting stops at the
		// first provider that returns a setting.
		CrossAuthUtil.providers = DependencySortCore.sort(providers);
	}
	
	public static String build(String publicKey,CrossAuthData authData) {
		try {
			RSA rsa = new RSA();
			ObjectMapper objectMapper = new ObjectMapper();
			String jsonStr = objectMapper.writeValueAsString(authData);
			byte[] data = jsonStr.getBytes();
			data = rsa.encryptByPublic(data, publicKey);
			String result = new String(Base64.encode(data));
			return result;
		} catch (Exception e) {
			// rethrow throws e unchecked, so this return never completes; it exists only to
			// satisfy the compiler.
			return ExceptionUtils.rethrow(e);
		}
	}
	
	public static boolean doCheck(String privateKey,String authStr) {
		//解析服务请求类
		CrossAuthData authData = decrypt(privateKey,authStr);
		//匹配相关Token设置
		CrossAuthTokenSetting setting = matchReleatdTokenSetting(authData);
		
		if(null != setting) {
			//比较Token数据
			return checkTokenData(authData,setting);
		}
		// An unknown caller yields false here, while a string that cannot be decrypted throws from
		// decrypt instead.
		logger.warn("未匹配到合适 callid = {} 的 Token 验证配置,无法验证有效性",authData.getCallerId());
		return false;
		
	}
	
	/**
	 * 解密CrossAuth请求
	 */
	protected static CrossAuthData decrypt(String privateKey, String authStr){
		try {
			byte[] data = Base64.decode(authStr.getBytes());
			data = new RSA().decryptByPrivate(data, privateKey);
			String jsonStr = new String(data);
			ObjectMapper mapper = new ObjectMapper();
			CrossAuthData request = mapper.readValue(jsonStr, CrossAuthData.class);
			return request;
		}catch (Throwable e) {
			logger.error("无法解析CrossAuth加密信息",e);
			return ExceptionUtils.rethrow(e);
		}
	
	}
	
	/**
	 * 对比请求数据的内容
	 */
	protected static boolean checkTokenData(CrossAuthData request,CrossAuthTokenSetting setting){
		// Both bounds are exclusive: with applyTime 1,000,000 and the default drift 300,000, the
		// current time must lie strictly between 700,000 and 1,300,000.
		if(System.currentTimeMillis() < request.getApplyTime()+setting.getMaxTimeDriftMs() && System.currentTimeMillis() > request.getApplyTime()-setting.getMaxTimeDriftMs()) {
			String refToken = setting.getToken();
			if(request.getToken().equals(refToken)) {
				return true;
			}
		}
		return false;
	}
	
	private static CrossAuthTokenSetting matchReleatdTokenSetting(CrossAuthData authData) {
		for(ICrossAuthTokenSettingProvider authTokenSettingProvider : providers) {
			CrossAuthTokenSetting setting = authTokenSettingProvider.getAuthTokenSetting(authData.getCallerId());
			if(null != setting) {
				return setting;
			}
		}
		return null;
	}
}
