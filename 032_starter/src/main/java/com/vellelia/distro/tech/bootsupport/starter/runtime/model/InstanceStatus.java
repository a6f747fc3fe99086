/*
 * An immutable, serializable snapshot of a Yigo instance's state, message and initialization start
 * time.
 */
package com.vellelia.distro.tech.bootsupport.starter.runtime.model;

import java.io.Serializable;

/**
 * Yigo 实例状态
 */
public class InstanceStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 实例状态值
     */
    public enum Status {
        UNAVALIABLE, PREPARING, WAITING, LOADING, READY, ERROR, UNLOADING
    }

    private final Status status;
    private final String message;
    /**
     * 实例初始化开始时间
     */
    private final long initStartTime;

    /**
     * All three values are fixed here. message may be null, and toString would then print 'null'.
     */
    public InstanceStatus(Status status, String message, long initStartTime) {
        this.status = status;
        this.message = message;
        this.initStartTime = initStartTime;
    }

    public Status getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public long getInitStartTime() {
        return initStartTime;
    }

    /**
     * The message is printed inside single quotes. For example: InstanceStatus{status=READY,
     * message='ok', initStartTime=0}.
     */
    @Override
    public String toString() {
        return "InstanceStatus{" +
                "status=" + status +
                ", message='" + message + '\'' +
                ", initStartTime=" + initStartTime +
                '}';
    }
}
