/*
 * A Serializable bean that carries a failed remote call's code, the exception and root-cause class
 * names, the message and the stack trace, each set and read through plain accessors.
 */
package com.vellelia.distro.tech.cloudsupport.dispatch.service.struc.exception;

import java.io.Serializable;

/**
 * 远程服务调用异常的信息，随 CloudServiceResult 传回调用方。
 */
public class CloudServiceExceptionInfo implements Serializable {

    /**
     * A fixed value, so serialized instances stay readable between builds while the fields remain
     * compatible.
     */
    private static final long serialVersionUID = 20190102L;

    private int code;

    private String exceptionClass;

    private String rootCauseClass;

    private String message;

    private StackTraceElement[] stackTrace;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getExceptionClass() {
        return exceptionClass;
    }

    public void setExceptionClass(String exceptionClass) {
        this.exceptionClass = exceptionClass;
    }

    public String getRootCauseClass() {
        return rootCauseClass;
    }

    public void setRootCauseClass(String rootCauseClass) {
        this.rootCauseClass = rootCauseClass;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public StackTraceElement[] getStackTrace() {
        // Returns the stored array itself, so changes made through it show in this object.
        return stackTrace;
    }

    public void setStackTrace(StackTraceElement[] stackTrace) {
        this.stackTrace = stackTrace;
    }
}
