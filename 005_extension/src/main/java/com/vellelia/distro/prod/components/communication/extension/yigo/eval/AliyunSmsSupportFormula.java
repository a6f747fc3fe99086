/*
 * Static formula helpers that clear cache entries for the current document by delegating to
 * CacheUtils and returning its boolean result unchanged.
 */
package com.vellelia.distro.prod.components.communication.extension.yigo.eval;

import com.vellelia.distro.prod.components.communication.extension.utils.CacheUtils;
import com.vellelia.yigo.mid.base.DefaultContext;

/**
 * 阿里云短信辅助公式
 *
 */
public class AliyunSmsSupportFormula {

	// 清除单据对应的缓存数据
	public static boolean removeCache(DefaultContext ctx) {
		// The cache key is the document's OID converted with String.valueOf.
		return CacheUtils.removeCache(String.valueOf(ctx.getDocument().getOID()));
	}

	// 清除单据对应的签名缓存数据
	public static boolean removeCacheBySign(DefaultContext ctx) throws Throwable {
		// Unlike removeCache, the whole context is passed, so CacheUtils derives the key itself,
		// and any Throwable it raises reaches the formula caller.
		return CacheUtils.removeCacheBySign(ctx);
	}

	// 清除单据对应的模版缓存数据
	public static boolean removeCacheByTemplate(DefaultContext ctx) throws Throwable {
		return CacheUtils.removeCacheByTemplate(ctx);
	}

}
