/*
 * Stand-in (stubs/) for the Yigo platform's CacheFactory: every cache lives in this JVM's memory;
 * createCache with the same name gives the same store.
 */
package com.vellelia.yigo.cache;

import com.vellelia.yes.tools.cache.ICacheCallback;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory implements ICacheFactory {
	private static final CacheFactory INSTANCE = new CacheFactory();

	private final Map<String, MemoryCache<?>> caches = new ConcurrentHashMap<>();

	public static ICacheFactory getInstance() {
		return INSTANCE;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <V> ICache<V> createCache(String name) {
		return (ICache<V>) caches.computeIfAbsent(name, n -> new MemoryCache<V>());
	}

	private static class MemoryCache<V> implements ICache<V> {
		private final Map<String, Object> store = new ConcurrentHashMap<>();

		@Override
		public void put(String key, V value) {
			if (null == value) {
				store.remove(key);
			} else {
				store.put(key, value);
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public V get(String key) {
			return (V) store.get(key);
		}

		@Override
		public boolean contains(String key) {
			return store.containsKey(key);
		}

		@Override
		public void remove(String key) {
			store.remove(key);
		}

		@Override
		public void removeAll(List<String> keyList) {
			keyList.forEach(store::remove);
		}

		@Override
		public Set<String> getKeys() {
			return new HashSet<>(store.keySet());
		}

		@Override
		public void clear() {
			store.clear();
		}

		@Override
		public long size() {
			return store.size();
		}

		@Override
		public boolean isEmpty() {
			return store.isEmpty();
		}

		@Override
		public Long[] findGroupIds(Object[][] groupValues) {
			Long[] ids = new Long[groupValues.length];
			for (int i = 0; i < groupValues.length; i++) {
				Object id = store.get(groupKey(groupValues[i]));
				ids[i] = id instanceof Long ? (Long) id : null;
			}
			return ids;
		}

		@Override
		public Boolean insertGroupIds(Object[][] groupValues, Long[] groupIds) {
			for (int i = 0; i < groupValues.length; i++) {
				store.put(groupKey(groupValues[i]), groupIds[i]);
			}
			return Boolean.TRUE;
		}

		private static String groupKey(Object[] values) {
			return "group:" + Arrays.deepToString(values);
		}

		@Override
		public long incr(String key, long delta, ICacheCallback callback) {
			return (Long) store.merge(key, delta, (a, b) -> ((Number) a).longValue() + (Long) b);
		}
	}
}
