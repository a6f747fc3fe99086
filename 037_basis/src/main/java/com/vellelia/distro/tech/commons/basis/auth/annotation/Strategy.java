/*
 * Lists the ways a permission check can be verified; only TOKEN exists.
 */
package com.vellelia.distro.tech.commons.basis.auth.annotation;

public enum Strategy {
	
	TOKEN
	
}
