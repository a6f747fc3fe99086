/*
 * Common contract for lock tag options: a name, a description and a share-model flag.
 */
package com.vellelia.distro.tech.bizlock.api;

public abstract class TagOption {
    public abstract String name();
    public abstract String description();
    public abstract boolean isShareModel();
}
