/*
 * Enumerates how several permission checks combine: all, none or any.
 */
package com.vellelia.distro.tech.commons.basis.auth.annotation;

public enum Logical {
	ALL,
	NONE,
	ANY
}
