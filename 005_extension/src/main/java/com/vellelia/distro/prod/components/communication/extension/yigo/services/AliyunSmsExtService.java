/*
 * Static extension-service methods registered by AliyunSmsExtServiceWrapperRegistery that clear
 * document caches through CacheUtils with the same delegation as AliyunSmsSupportFormula, so a
 * change to one set should be copied to the other to keep both entry points consistent.
 */
package com.vellelia.distro.prod.components.communication.extension.yigo.services;

import com.vellelia.distro.prod.components.communication.extension.utils.CacheUtils;
import com.vellelia.distro.tech.yigosupport.extension.base.IStaticMethodByNameExtServiceWrapper;
import com.vellelia.yigo.mid.base.DefaultContext;

/**
 * 阿里云短信扩展服务
 *
 */
public class AliyunSmsExtService implements IStaticMethodByNameExtServiceWrapper {

	/*辅助功能*/

	// 清除单据对应的缓存数据
	public static boolean removeCache(DefaultContext ctx) {
		// The document's OID, converted with String.valueOf, serves as the cache key.
		return CacheUtils.removeCache(String.valueOf(ctx.getDocument().getOID()));
	}

	// 清除单据对应的签名缓存数据
	public static boolean removeCacheBySign(DefaultContext ctx) throws Throwable {
		// CacheUtils reads the context itself, and its Throwable is passed on to the service
		// caller.
		return CacheUtils.removeCacheBySign(ctx);
	}

	// 清除单据对应的模版缓存数据
	public static boolean removeCacheByTemplate(DefaultContext ctx) throws Throwable {
		return CacheUtils.removeCacheByTemplate(ctx);
	}

}
