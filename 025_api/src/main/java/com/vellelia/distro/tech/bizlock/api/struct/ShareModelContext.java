/*
 * Mutable holder pairing a reentrant flag with an optional LockData; the one-argument constructor
 * leaves lockData null, and setters can replace both values.
 */
package com.vellelia.distro.tech.bizlock.api.struct;

public class ShareModelContext {
    private boolean isReentrant;
    private LockData lockData;

    public ShareModelContext(boolean isReentrant) {
        this.isReentrant = isReentrant;
    }

    public ShareModelContext(boolean isReentrant, LockData lockData) {
        this.isReentrant = isReentrant;
        this.lockData = lockData;
    }

    public boolean isReentrant() {
        return isReentrant;
    }

    public void setReentrant(boolean reentrant) {
        isReentrant = reentrant;
    }

    public LockData getLockData() {
        return lockData;
    }

    public void setLockData(LockData lockData) {
        this.lockData = lockData;
    }
}
