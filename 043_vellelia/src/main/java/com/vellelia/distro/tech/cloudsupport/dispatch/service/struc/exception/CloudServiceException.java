/*
 * Wraps a CloudServiceExceptionInfo taken from a reply into a CoreException, reusing its code and
 * message, and keeps the whole info object for callers needing more.
 */
package com.vellelia.distro.tech.cloudsupport.dispatch.service.struc.exception;

import com.vellelia.yigo.common.exception.CoreException;

public class CloudServiceException extends CoreException {
    private static final long serialVersionUID = 20180422L;

    private CloudServiceExceptionInfo exceptionInfo;

    public CloudServiceException(CloudServiceExceptionInfo ei) {
        super(ei.getCode(), ei.getMessage());
        this.exceptionInfo = ei;
    }

    @Override
    protected int getGroupCode() {
        // Fixed group code shared by every exception of this type.
        return 32787;
    }

    /**
     * 获得异常信息的对象。 1. 一般应用无需使用，只需要获取标准信息即可（如getCode()方法获得的error
     * code和getMessage()获得的错误描述）。
     *
     * @return 异常信息的对象。
     */
    public CloudServiceExceptionInfo getExceptionInfo() {
        return this.exceptionInfo;
    }
}
