/*
 * Stand-in (stubs/) for the platform's describer of a cache's keys and values (describers are
 * serialized, hence Serializable).
 */
package com.vellelia.base.bokebase.rediscache;

import com.vellelia.base.bokebase.rediscache.struct.ValueDescription;

import java.io.Serializable;

public interface IDataDescriber<T> extends Serializable {

	public ValueDescription describeData(String key, T value);

	public String describeKey(String key);

	public String describeHashKey(String key, String hashKey, T value);
}
