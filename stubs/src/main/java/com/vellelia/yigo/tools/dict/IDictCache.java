/*
 * Stand-in (stubs/) for the Yigo platform's IDictCache: entries of a dictionary (a data object whose
 * main table holds one row per entry, with the columns OID, Code and Name).
 */
package com.vellelia.yigo.tools.dict;

import com.vellelia.yigo.struct.dict.Item;

public interface IDictCache {

	/**
	 * The entry with that OID, null when there is none.
	 */
	public Item getItem(String itemKey, Long oid) throws Throwable;

	/**
	 * The first entry whose column field holds value, null when there is none. The other arguments
	 * (filter, root, state mask ...) are not used by the stand-in.
	 */
	public Item locate(String itemKey, String field, Object value, Object filter, Object root, int stateMask,
			Object sourceKey, Object sourceValue, int flag) throws Throwable;
}
