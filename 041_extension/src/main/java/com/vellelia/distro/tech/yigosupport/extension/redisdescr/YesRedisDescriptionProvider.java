/*
 * Declares seven Redis cache descriptions for the Yes module: PC, mobile, temporary and overtime
 * user sessions, account lockout records, a dictionary-structure flag and key-matching records.
 * Each private builder fixes a cache name, the FULL_KEY key type, a Chinese label and a value
 * class, and stores the cache as a HASH. Each also attaches a describer that renders the cache's
 * entries. getCacheDescriptions calls all seven builders and returns their results as one list.
 */
package com.vellelia.distro.tech.yigosupport.extension.redisdescr;

import com.vellelia.base.bokebase.rediscache.CacheDescription;
import com.vellelia.base.bokebase.rediscache.ICacheDescriptionProvider;
import com.vellelia.base.bokebase.rediscache.struct.KeyType;
import com.vellelia.base.bokebase.rediscache.struct.StoreType;
import com.vellelia.distro.tech.yigosupport.extension.redisdescr.impl.yes.AccountLockoutCacheDataDescriptor;
import com.vellelia.distro.tech.yigosupport.extension.redisdescr.impl.yes.CertCacheDataDescriptor;
import com.vellelia.distro.tech.yigosupport.extension.redisdescr.impl.yes.MobileSessionCacheDataDescriptor;
import com.vellelia.distro.tech.yigosupport.extension.redisdescr.impl.yes.OverTimeSessionCacheDataDescriptor;
import com.vellelia.distro.tech.yigosupport.extension.redisdescr.impl.yes.PCSessionCacheDataDescriptor;
import com.vellelia.distro.tech.yigosupport.extension.redisdescr.impl.yes.TempSessionCacheDataDescriptor;
import com.vellelia.distro.tech.yigosupport.extension.redisdescr.impl.yes.YesDictFlagDataDescriptor;
import com.vellelia.yes.mid.auth.cache.SessionInfo;
import com.vellelia.yes.mid.auth.cache.TempSessionInfo;
import com.vellelia.yes.mid.session.AccountLockoutInfo;
import com.vellelia.yes.mid.session.IAccountLockoutInfo;
import com.vellelia.yigo.common.def.LoginMode;
import com.vellelia.yigo.mid.session.ISessionInfo;

import java.util.Arrays;
import java.util.List;

/**
 * 功能描述: Redis描述消息Yes模块功能定义
 */
public class YesRedisDescriptionProvider implements ICacheDescriptionProvider {

	@Override
	public List<CacheDescription<?>> getCacheDescriptions() {
		// Arrays.asList returns a fixed-size list whose order follows these calls; a new cache is
		// only returned if its builder method is added to this call.
		List<CacheDescription<?>> cacheDescList = Arrays.asList(
				buildYigoSessionCacheDescr(),
				buildYigoMobileSessionCacheDescr(),
				buildYigoTempSessionCacheDescr(),
				buildYigoOverTimeSessionCacheDescr(),
				buildAccountLockoutCacheDescr(),
				buildYesDictFlagCacheDescr(),
				buildCertCacheDescr());
		return cacheDescList;
	}

	/**
	 * 构建用户会话缓存
	 *
	 * @return 用户会话缓存
	 */
	private CacheDescription<ISessionInfo> buildYigoSessionCacheDescr() {
		// The PC session cache registers ISessionInfo, SessionInfo and LoginMode through
		// appendRefClasses. It differs from the mobile session cache only in its name, its label
		// and its describer.
		CacheDescription<ISessionInfo> pcSessionCacheDesc = CacheDescription.Builder
				.newBuilder("SessionCache",
						KeyType.FULL_KEY,
						"Yigo用户会话",
						ISessionInfo.class)
				.appendRefClasses(
						ISessionInfo.class,
						SessionInfo.class,
						LoginMode.class)
				.storeType(StoreType.HASH)
				.valueDescriber(new PCSessionCacheDataDescriptor())
				.build();
		return pcSessionCacheDesc;
	}

	/**
	 * 构建移动端用户会话缓存
	 *
	 * @return 移动端用户会话缓存
	 */
	private CacheDescription<ISessionInfo> buildYigoMobileSessionCacheDescr() {
		// Uses the same value type and reference classes as the PC session cache; only the name
		// MobileCache, the label and MobileSessionCacheDataDescriptor differ.
		CacheDescription<ISessionInfo> pcSessionCacheDesc = CacheDescription.Builder
				.newBuilder("MobileCache",
						KeyType.FULL_KEY,
						"Yigo手持用户会话",
						ISessionInfo.class)
				.appendRefClasses(
						ISessionInfo.class,
						SessionInfo.class,
						LoginMode.class)
				.storeType(StoreType.HASH)
				.valueDescriber(new MobileSessionCacheDataDescriptor())
				.build();
		return pcSessionCacheDesc;
	}

	/**
	 * 构建临时会话缓存
	 *
	 * @return 临时会话缓存
	 */
	private CacheDescription<ISessionInfo> buildYigoTempSessionCacheDescr() {
		// Adds TempSessionInfo to the three reference classes used by the PC and mobile session
		// caches, while the declared value type stays ISessionInfo.
		CacheDescription<ISessionInfo> pcSessionCacheDesc = CacheDescription.Builder
				.newBuilder("TempCache",
						KeyType.FULL_KEY,
						"临时用户会话",
						ISessionInfo.class)
				.appendRefClasses(
						ISessionInfo.class,
						SessionInfo.class,
						TempSessionInfo.class,
						LoginMode.class)
				.storeType(StoreType.HASH)
				.valueDescriber(new TempSessionCacheDataDescriptor())
				.build();
		return pcSessionCacheDesc;
	}

	/**
	 * 构建超时会话缓存
	 *
	 * @return 超时会话缓存
	 */
	private CacheDescription<ISessionInfo> buildYigoOverTimeSessionCacheDescr() {
		// Shares the temporary session cache's four reference classes and value type; only the
		// name OvertimeSessionCache, the label and its own describer set it apart.
		CacheDescription<ISessionInfo> pcSessionCacheDesc = CacheDescription.Builder
				.newBuilder("OvertimeSessionCache",
						KeyType.FULL_KEY,
						"超时用户会话",
						ISessionInfo.class)
				.appendRefClasses(
						ISessionInfo.class,
						SessionInfo.class,
						TempSessionInfo.class,
						LoginMode.class)
				.storeType(StoreType.HASH)
				.valueDescriber(new OverTimeSessionCacheDataDescriptor())
				.build();
		return pcSessionCacheDesc;
	}

	/**
	 * 构建用户登录失败记录集合缓存
	 *
	 * @return 用户登录失败记录集合缓存
	 */
	private CacheDescription<IAccountLockoutInfo> buildAccountLockoutCacheDescr() {
		// Typed by the IAccountLockoutInfo interface, with AccountLockoutInfo added as a reference
		// class; no session or LoginMode classes are referenced here.
		CacheDescription<IAccountLockoutInfo> pcSessionCacheDesc = CacheDescription.Builder
				.newBuilder("AccountLockoutCache",
						KeyType.FULL_KEY,
						"用户登录失败记录集合",
						IAccountLockoutInfo.class)
				.appendRefClasses(
						IAccountLockoutInfo.class,
						AccountLockoutInfo.class)
				.storeType(StoreType.HASH)
				.valueDescriber(new AccountLockoutCacheDataDescriptor())
				.build();
		return pcSessionCacheDesc;
	}

	/**
	 * 构建字典结构维护的全局标识缓存
	 *
	 * @return 字典结构维护的全局标识
	 */
	private CacheDescription<Boolean> buildYesDictFlagCacheDescr() {
		// The name Yes_Dict_Struct_Flag matches YesDictFlagDataDescriptor.CACHEKEY; values are
		// Boolean and no reference classes are appended.
		CacheDescription<Boolean> pcSessionCacheDesc = CacheDescription.Builder
				.newBuilder("Yes_Dict_Struct_Flag",
						KeyType.FULL_KEY,
						"字典结构维护的全局标识",
						Boolean.class)
				.storeType(StoreType.HASH)
				.valueDescriber(new YesDictFlagDataDescriptor())
				.build();
		return pcSessionCacheDesc;
	}

	/**
	 * 构建密钥的匹配信息缓存
	 *
	 * @return 密钥的匹配信息缓存
	 */
	private CacheDescription<String> buildCertCacheDescr() {
		// The name CertCache matches CertCacheDataDescriptor.CACHEKEY; values are plain strings
		// and no reference classes are appended.
		CacheDescription<String> pcSessionCacheDesc = CacheDescription.Builder
				.newBuilder("CertCache",
						KeyType.FULL_KEY,
						"记录密钥的匹配信息",
						String.class)
				.storeType(StoreType.HASH)
				.valueDescriber(new CertCacheDataDescriptor())
				.build();
		return pcSessionCacheDesc;
	}

}
