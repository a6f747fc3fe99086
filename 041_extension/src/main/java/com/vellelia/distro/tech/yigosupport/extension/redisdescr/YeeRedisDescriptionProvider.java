/*
 * Declares two Redis cache descriptions for the Yee module and returns them as a list from
 * getCacheDescriptions. Each private builder pairs a cache name, key type, Chinese label and value
 * class with a HASH store type. It also attaches a data describer that renders the cache's entries
 * for display.
 */
package com.vellelia.distro.tech.yigosupport.extension.redisdescr;

import com.vellelia.base.bokebase.rediscache.CacheDescription;
import com.vellelia.base.bokebase.rediscache.ICacheDescriptionProvider;
import com.vellelia.base.bokebase.rediscache.struct.DataType;
import com.vellelia.base.bokebase.rediscache.struct.KeyType;
import com.vellelia.base.bokebase.rediscache.struct.StoreType;
import com.vellelia.distro.tech.yigosupport.extension.redisdescr.impl.yee.MaskCacheDataDescriptor;
import com.vellelia.distro.tech.yigosupport.extension.redisdescr.impl.yee.SqlQueryCacheDataDescriptor;

import java.util.Arrays;
import java.util.List;

/**
 * 功能描述: Redis描述消息Yee模块功能定义
 */
public class YeeRedisDescriptionProvider implements ICacheDescriptionProvider {

	@Override
	public List<CacheDescription<?>> getCacheDescriptions() {
		// Arrays.asList gives a fixed-size list, so callers cannot add or remove entries; the SQL
		// query cache comes first, then the mask cache.
		return Arrays.asList(buildSqlQueryCacheDescr(), buildMaskCacheDescr());
	}

	/**
	 * 构建sql查询结果资源版本缓存描述
	 *
	 * @return sql查询结果资源版本缓存描述
	 */
	private CacheDescription<Long> buildSqlQueryCacheDescr() {
		// Only this description uses KeyType.PREFIX; the mask entry uses FULL_KEY. Its values are
		// typed as Long.
		CacheDescription<Long> pcSessionCacheDesc = CacheDescription.Builder
				.newBuilder("Yee_SqlQueyCache",
						KeyType.PREFIX,
						"Sql查询结果版本缓存",
						Long.class)
				.storeType(StoreType.HASH)
				.valueDescriber(new SqlQueryCacheDataDescriptor())
				.build();
		return pcSessionCacheDesc;
	}

	/**
	 * 构建掩码原值缓存描述
	 *
	 * @return 掩码原值缓存描述
	 */
	private CacheDescription<String> buildMaskCacheDescr() {
		// Only this description sets dataType, here to DataType.STR.
		CacheDescription<String> maskCacheDesc = CacheDescription.Builder
				.newBuilder("Yee_MaskFun",
						KeyType.FULL_KEY,
						"掩码原值缓存",
						String.class)
				.storeType(StoreType.HASH)
				.dataType(DataType.STR)
				.valueDescriber(new MaskCacheDataDescriptor())
				.build();
		return maskCacheDesc;
	}

}
