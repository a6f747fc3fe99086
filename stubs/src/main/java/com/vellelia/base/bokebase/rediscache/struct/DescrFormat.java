/*
 * Stand-in (stubs/) for the platform's format of a cached value's description.
 */
package com.vellelia.base.bokebase.rediscache.struct;

public enum DescrFormat {
	PLAIN, JSON
}
