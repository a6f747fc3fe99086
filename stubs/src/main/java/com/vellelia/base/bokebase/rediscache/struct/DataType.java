/*
 * Stand-in (stubs/) for the platform's data type of a cache description.
 */
package com.vellelia.base.bokebase.rediscache.struct;

public enum DataType {
	STR, OBJ
}
