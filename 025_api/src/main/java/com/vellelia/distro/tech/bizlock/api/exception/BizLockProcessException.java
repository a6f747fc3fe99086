/*
 * Checked exception for failed lock operations that can carry a description, the related LockData
 * and a cause, each readable through its getter.
 */
package com.vellelia.distro.tech.bizlock.api.exception;

import com.vellelia.distro.tech.bizlock.api.struct.LockData;

/**
 * 业务处理异常
 *
 */
public class BizLockProcessException extends Exception {

    private static final long serialVersionUID = 202110151822000001L;
    private String descr;
    private LockData lockData;
    private Throwable throwable;

    /**
     * Leaves description, lock data and cause null, so getMessage also returns null.
     */
    public BizLockProcessException() {
    }

    public BizLockProcessException(String descr) {
        super(descr);
        this.descr = descr;
    }

    public BizLockProcessException(String descr, LockData lockData) {
        super(descr);
        this.descr = descr;
        this.lockData = lockData;
    }

    public BizLockProcessException(String descr, Throwable throwable) {
        super(descr, throwable);
        this.descr = descr;
        this.throwable = throwable;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public LockData getLockData() {
        return lockData;
    }

    public String getDescr() {
        return descr;
    }

    /**
     * Changes only the descr field; getMessage keeps the text given to the constructor.
     */
    public void setDescr(String descr) {
        this.descr = descr;
    }

    public void setLockData(LockData lockData) {
        this.lockData = lockData;
    }

    /**
     * Sets only this field; getCause still returns the constructor's cause, or null.
     */
    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    @Override
    public String toString() {
        // Overrides Throwable.toString, so printed stack traces start with these fields instead of
        // the class name and message.
        return "BizLockProcessException{" +
                "descr='" + descr + '\'' +
                ", lockData=" + lockData +
                ", throwable=" + throwable +
                '}';
    }
}
