/*
 * Caches results of fixed SQL queries in this JVM, keyed by the SQL text plus the joined
 * parameters, and uses a timestamp held in a shared Yigo cache to tell when a local copy is stale.
 * basicQuery reads that remote timestamp, first from a per-request attribute when a RequestContext
 * is set. It reloads from the database when the local entry is missing or its stored timestamp
 * differs, and writes a new timestamp when none exists remotely. Callers supply a DataWrapper that
 * turns the DataTable into a storable value and a DataDecorator that shapes what is returned;
 * queryMap is a ready-made pair for key/value maps.
 */
package com.vellelia.distro.tech.yigosupport.extension.cache;

import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.SessionUtils;
import com.vellelia.yigo.cache.CacheFactory;
import com.vellelia.yigo.cache.ICache;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SQL 查询数据库缓存辅助类
 * 缓存的前提:
 * 1. SQL 处理要是安全的 (不可在内部动态修改或者预加工, 即缓存前 SQL 值如果有修改, 应该删除 SqlCacheCache 来重新生成缓存), 否则不宜开启缓存
 * 
 */
public class SqlQueryCache {

	private static Logger log = LoggerFactory.getLogger(SqlQueryCache.class);

	/**
	 * HTTP 请求上下文提供器
	 * 用来缓存一次 HTTP Request 请求保证不会再去 Yigo 缓存中读取数据
	 */
	public static interface RequestContext {
		Request getRequest();
	}

	public static interface Request {
		/**
		 * 获取属性
		 * 
		 * @param key
		 * @return
		 */
		Object getAttribute(String key);

		/**
		 * 从请求中设置属性
		 * 
		 * @param key
		 * @param value
		 */
		void setAttribute(String key, Object value);
	}

	/**
	 * 缓存前缀
	 * Key = $Prefix$:$CacheName$
	 */
	public static final String SQL_CACHE_KEY_PREFIX = "Yee_SqlQueyCache";

	/**
	 * HTTP 请求上下文
	 */
	private static RequestContext requestContext = null;

	/**
	 * Static and shared by every instance; while it is null, basicQuery skips the request
	 * attribute and reads the Yigo cache on every call.
	 */
	public static void setRequestContext(RequestContext requestContext) {
		SqlQueryCache.requestContext = requestContext;
	}

	/**
	 * 缓存名称
	 */
	private String cacheName;

	/**
	 * 本地缓存
	 * Key = {@link #getSqlCahceKey(String, Object[])}
	 * Value = {@link DataWrapper#build(DataTable)}
	 */
	private Map<String, Object> localCache = new ConcurrentHashMap<>();

	/**
	 * 本地缓存时间
	 * Key = {@link #getSqlCahceKey(String, Object[])}
	 * Value = 远程时间标记
	 */
	private Map<String, Long> localQueryTimeMap = new ConcurrentHashMap<>();

	/**
	 * Protected, so instances come from subclasses; cacheName selects the Yigo cache named
	 * SQL_CACHE_KEY_PREFIX + ":" + cacheName.
	 */
	protected SqlQueryCache(String cacheName) {
		this.cacheName = cacheName;
	}

	/**
	 * 获取数据缓存
	 * 
	 * <pre>
	 * ===================================================================
	 * = 查询数据库(localCache)?                                         =
	 * =                                                                 =
	 * =                //1.本地没有缓存                                 =
	 * =                T  -------------| 查库                           =
	 * =                |               |                                =
	 * =                | F             |                                =
	 * =                |               V                                =
	 * =                |            //本地和远程都没有记录时间           =
	 * =                |            T   -----> 查库                     =
	 * =                |            |                                   =
	 * =                |            | F                                 =
	 * =                |            V                                   =
	 * =                |         //本地和远程的时间不一致或者为空         =
	 * =                |         T ---> 查库                            =
	 * =                |         |                                      =
	 * =                |         | F                                    =
	 * =                |         |                                      =
	 * =                |         V                                      =
	 * =                |      用缓存                                    =
	 * =                |      //否则用缓存                              =
	 * =                |<------|                                       =
	 * ===================================================================
	 * 注意：本地的时间标识为null, 远程时间标识必为null, 否则会覆盖远程;
	 *      远程时间标识为null，本地不一定为null。
	 * </pre>
	 * 
	 * @param sql
	 * @param params SQL 的参数值
	 * @param wrapper 查询的数据库包装器 (可以将查询数据库的结果包装成可存储的结构)
	 * @return 缓存返回类 {@link DataDecorator#fetch(Object)}
	 */
	public <T> T basicQuery(String sql, Object[] params, DataWrapper<T> wrapper, DataDecorator<T> decorator) {
		// Example: sql "select a from t where b=?" with params {7} gives the key "select a from t
		// where b=?:7", and the timestamp key is "LastQueryTime:" followed by that.
		String sqlCacheKey = getSqlCahceKey(sql, params);
		String lastQueryTimeCacheKey = getLastQueryTimeKey(sqlCacheKey);

		Request request = null;
		if (null != requestContext) {
			request = requestContext.getRequest();
		}
		Long remoteTime = null;
		if (null != request) {
			// The request attribute is keyed by the SQL key, not the timestamp key, and lets
			// repeated queries within one request skip the Yigo cache lookup.
			remoteTime = (Long) request.getAttribute(sqlCacheKey);
		}
		ICache<Long> yigoCache = null;
		if (null == remoteTime) {
			yigoCache = getYigoCache();
			remoteTime = yigoCache.get(lastQueryTimeCacheKey);
			if (null != request) {
				request.setAttribute(sqlCacheKey, remoteTime);
			}
		}
		// A missing remote timestamp means this query has no stamp yet or was cleared; a new stamp
		// is made below and published after loading.
		boolean needOverwriteCache = null == remoteTime;

		boolean needDBQuery;
		if (!localCache.containsKey(sqlCacheKey)) {
			// 1.本地没有缓存
			needDBQuery = true;
		} else {
			// localCache and localQueryTimeMap are written separately, so a reader can see data
			// without its time; that case is treated as stale and reloaded.
			Long localTime = localQueryTimeMap.get(sqlCacheKey);
			if (null == localTime) {
				// 数据不一致, 需要重新刷新缓存
				needDBQuery = true;
				log.error("并发冲突 - localCache 和 localQueryTimeMap 中根据 Key '{}' 获取的值不一致, 将重新查询数据", sqlCacheKey);
			} else if (null == remoteTime) {
				// 远程没有时间标记
				needDBQuery = true;
			} else {
				// Equal stamps mean the local copy was loaded under the current remote stamp and
				// is reused; for example, local 1700 with remote 1700 is a hit, while remote 1800
				// forces a reload.
				if (!localTime.equals(remoteTime)) {
					// 本地和远程的时间不一致
					// 说明值有更新
					needDBQuery = true;
				} else {
					needDBQuery = false;
				}
			}
		}
		if (needOverwriteCache) {
			// The fresh stamp is stored with the local entry below and then pushed to the Yigo
			// cache, so both sides start out equal.
			remoteTime = System.currentTimeMillis();
		}

		// 2.查库, 并保存到缓存中
		T cacheData = (T) localCache.get(sqlCacheKey);
		if (needDBQuery || null == localCache) {
			// Inside the lock the entry is read again, but the reload decision is the one made
			// above, so several callers that all saw a stale entry each reload in turn.
			synchronized (this) {
				cacheData = (T) localCache.get(sqlCacheKey);
				if (needDBQuery || null == localCache) {
					log.info("重新读取 SqlQueryCache: {}, PARAMS={}, CacheKey={}", this.cacheName, StringUtils.join(params, ","), sqlCacheKey);
					DataTable dbData = getQueryDataTable(sql, params);
					cacheData = wrapper.build(dbData);

					// The time is written before the data, so a reader that finds the data key
					// will normally find its time too.
					localQueryTimeMap.put(sqlCacheKey, remoteTime);
					localCache.put(sqlCacheKey, cacheData);
				} else {
					if (log.isDebugEnabled()) {
						log.debug("命中 SqlCacheCache: {}, PARAMS={}, CacheKey={} .", this.cacheName, StringUtils.join(params, ","), sqlCacheKey);
					}
				}
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("命中 SqlCacheCache: {}, PARAMS={}, CacheKey={} .", this.cacheName, StringUtils.join(params, ","), sqlCacheKey);
			}
		}
		if (needOverwriteCache) {
			// 冲洗远程
			log.info("更新时间戳标记 SqlQueryCache: {}, lastQueryTimeCacheKey={}", this.cacheName, lastQueryTimeCacheKey);

			// The Yigo cache was fetched above only when the request held no timestamp, so it may
			// still be unset here.
			if (yigoCache == null) {
				yigoCache = getYigoCache();
			}
			yigoCache.put(lastQueryTimeCacheKey, remoteTime);
			if (null != request) {
				request.setAttribute(sqlCacheKey, remoteTime);
			}
		}
		// The decorator receives the shared cached object and decides whether callers get it
		// directly or through a wrapper.
		return decorator.fetch(cacheData);
	}

	/**
	 * 获取 Map 类型的数据
	 * 
	 * @param sql
	 * @param params
	 * @param keyField
	 * @param valueField
	 * @param typeClass
	 * @return 获取的字段值, 字段不存在可能抛出异常
	 */
	public <T> Map<String, T> queryMap(String sql, Object[] params, String keyField, String valueField, Class<T> typeClass) {
		return (Map) basicQuery(sql, params, new DataWrapper<Map<String, T>>() {
			@Override
			public Map<String, T> build(DataTable data) {
				// Resolved once per reload; an unsupported typeClass throws here, before any row
				// is read.
				FieldReader<T> reader = getFieldReader(typeClass);

				Map<String, T> cacheData = new HashMap<>();
				// Rewinds the cursor so every row is read even if the table was already moved.
				data.beforeFirst();
				while (data.next()) {
					String key = data.getString(keyField);
					T value = reader.get(data, valueField);
					// Rows with a null value are dropped, so their keys are absent; for a repeated
					// key, the last non-null value wins.
					if (null != value) {
						cacheData.put(key, value);
					}
				}
				return cacheData;
			}

		}, new DataDecorator<Map<String, T>>() {

			@Override
			public Map<String, T> fetch(Map<String, T> cachedData) {
				// Callers get a read-only view of the shared cached map, so they cannot change
				// what other callers see.
				return Collections.unmodifiableMap(cachedData);
			}

		});
	}

	/**
	 * 获取原始的数据库查询结果
	 * 
	 * @param sql
	 * @param params
	 * @return
	 */
	private DataTable getQueryDataTable(String sql, Object[] params) {
		// Runs the prepared query through the DB manager of the context given by
		// SessionUtils.processWithContext, binding params in order.
		return SessionUtils.processWithContext(null, ctx -> {
			DataTable dt = ctx.getDBManager().execPrepareQuery(sql, params);
			return dt;
		});
	}

	/**
	 * 获取表最后的查询时间 Key
	 * 
	 * @param sqlCacheKey
	 * @return
	 */
	private String getLastQueryTimeKey(String sqlCacheKey) {
		return "LastQueryTime:" + sqlCacheKey;
	}

	/**
	 * 本地 SQL 缓存 Key
	 * 
	 * @param sql
	 * @param params
	 * @return
	 */
	private String getSqlCahceKey(String sql, Object[] params) {
		// StringUtils.join returns null for a null params array, so the key then becomes
		// "sql:null".
		return sql + ":" + StringUtils.join(params, ",");
	}

	/**
	 * 清理本地缓存
	 */
	public void clear() {
		log.info("清除 SqlCacheCache: {}", this.cacheName);
		synchronized (this) {
			// Keys from the local map and from the whole Yigo cache are gathered and removed from
			// the Yigo cache. This drops every stored stamp, so the next query for any key reloads
			// from the database.
			Set<String> keys = new HashSet<>();
			keys.addAll(localCache.keySet());

			ICache<Long> yigoCache = getYigoCache();
			keys.addAll(yigoCache.getKeys());

			int size = keys.size();
			if (size > 0) {
				log.debug("清除 SqlCacheCache: {}, 共 {} 项 ...", this.cacheName, size);
				for (String key : keys) {
					yigoCache.remove(key);
				}
				log.debug("清除 SqlCacheCache 完成: {}, 共 {} 项 .", this.cacheName, size);
			}
			// The local maps are cleared under the same lock that guards reloads.
			localCache.clear();
			localQueryTimeMap.clear();
		}
	}

	private ICache<Long> getYigoCache() {
		// One Yigo cache per cacheName; the code here only ever stores LastQueryTime stamps in it,
		// never the data.
		String cacheKey = SQL_CACHE_KEY_PREFIX + ":" + this.cacheName;
		ICache<Long> cache = CacheFactory.getInstance().createCache(cacheKey);
		return cache;
	}

	/**
	 * 查询数据库数据包装器
	 */
	public static interface DataWrapper<T> {

		/**
		 * 转换数据库查询结果为可缓存的结构
		 * 
		 * @param data
		 * @return
		 */
		T build(DataTable data);
	}

	/**
	 * 查询数据库数据修饰器
	 */
	public static interface DataDecorator<T> {

		/**
		 * 返回数据库的保存数据
		 * 
		 * @param value
		 * @return
		 */
		T fetch(T value);
	}

	/**
	 * {@link DataTable} 取值整合
	 */
	public static interface FieldReader<T> {

		/**
		 * 定义取值逻辑
		 * 
		 * @param data
		 * @param columnKey
		 * @return
		 */
		T get(DataTable data, String columnKey);
	}

	/**
	 * 返回字段读取器, 如果遇到其他类型需要自己扩展
	 * 
	 * @param type 必需当前 Map, List 的值类型
	 * @return
	 */
	private static final <T> FieldReader<T> getFieldReader(Class<T> type) {
		// Checks run in order. String or a supertype of it, such as Object, reads text. Integer
		// and Long read those types. Number or its supertypes read a numeric value. Date or its
		// supertypes read a date-time. Anything else throws.
		if (type.isAssignableFrom(String.class)) {
			return new FieldReader() {

				@Override
				public String get(DataTable data, String columnKey) {
					return data.getString(columnKey);
				}
			};
		} else if (Integer.class.isAssignableFrom(type)) {
			return new FieldReader() {

				@Override
				public Integer get(DataTable data, String columnKey) {
					return data.getInt(columnKey);
				}
			};
		} else if (Long.class.isAssignableFrom(type)) {
			return new FieldReader() {

				@Override
				public Long get(DataTable data, String columnKey) {
					return data.getLong(columnKey);
				}
			};
		} else if (type.isAssignableFrom(Number.class)) {
			return new FieldReader() {

				@Override
				public Number get(DataTable data, String columnKey) {
					return data.getNumeric(columnKey);
				}
			};
		} else if (type.isAssignableFrom(Date.class)) {
			return new FieldReader() {

				@Override
				public Date get(DataTable data, String columnKey) {
					return data.getDateTime(columnKey);
				}
			};
		} else {
			// Example: a typeClass of Boolean matches no branch and ends here.
			throw new UnsupportedOperationException("不支持的数据类型: " + type.getName());
		}
	}

}
