/*
 * Defines one pluggable check for whether a permission number is granted.
 */
package com.vellelia.distro.tech.bootsupport.starter.auth.strage;

public interface PermissionCheckerStrategy {

    /**
     * True means allowed; each implementation decides how the number is checked.
     */
    boolean hasPermission(String permissionNo);
    
}
