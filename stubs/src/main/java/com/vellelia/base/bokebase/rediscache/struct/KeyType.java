/*
 * Stand-in (stubs/) for the platform's cache key type of a cache description.
 */
package com.vellelia.base.bokebase.rediscache.struct;

public enum KeyType {
	PREFIX, FULL_KEY
}
