/*
 * Stand-in (stubs/) for the platform's store type of a cache description.
 */
package com.vellelia.base.bokebase.rediscache.struct;

public enum StoreType {
	HASH, STRING
}
