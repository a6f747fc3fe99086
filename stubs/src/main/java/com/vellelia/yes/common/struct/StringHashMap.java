/*
 * Stand-in (stubs/) for the Yigo platform's StringHashMap: a map keyed by strings, keys matched
 * without regard to case (the key as first put is kept).
 */
package com.vellelia.yes.common.struct;

import java.util.Map;
import java.util.TreeMap;

public class StringHashMap<V> extends TreeMap<String, V> {
	private static final long serialVersionUID = 1L;

	public StringHashMap() {
		super(String.CASE_INSENSITIVE_ORDER);
	}

	public StringHashMap(Map<String, ? extends V> map) {
		this();
		putAll(map);
	}
}
