/*
 * Stand-in (stubs/) for the Yigo platform's ICache: a named cache of values by string key.
 */
package com.vellelia.yigo.cache;

import com.vellelia.yes.tools.cache.ICacheCallback;

import java.util.List;
import java.util.Set;

public interface ICache<V> {

	public void put(String key, V value);

	public V get(String key);

	public boolean contains(String key);

	public void remove(String key);

	public void removeAll(List<String> keyList);

	public Set<String> getKeys();

	public void clear();

	public long size();

	public boolean isEmpty();

	/**
	 * The ids stored for each row of group values (null where none is stored).
	 */
	public Long[] findGroupIds(Object[][] groupValues);

	public Boolean insertGroupIds(Object[][] groupValues, Long[] groupIds);

	/**
	 * Adds delta to the number stored under key (0 when absent) and returns the new number.
	 */
	public long incr(String key, long delta, ICacheCallback callback);
}
