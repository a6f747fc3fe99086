/*
 * Pairs one permission string with the strategy used to check it.
 */
package com.vellelia.distro.tech.commons.basis.auth.annotation;

public @interface PermissionCheck {
	String permission();
	Strategy strategy();
}
