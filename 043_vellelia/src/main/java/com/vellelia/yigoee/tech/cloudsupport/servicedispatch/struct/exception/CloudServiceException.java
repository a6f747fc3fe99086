/*
 * Wraps exception details sent back by a cloud service so they travel as a CoreException, which
 * takes its code and message from the info object.
 */
package com.vellelia.yigoee.tech.cloudsupport.servicedispatch.struct.exception;

import com.vellelia.yigo.common.exception.CoreException;

/**
 * 从云端传回的异常, 转成此异常后, 通过yigo标准的异常处理机制向上传递. <br/>
 * 抛出此异常的唯一目的就是把云服务端传回的异常再抛出.
 */
public class CloudServiceException extends CoreException {

	private static final long serialVersionUID = 20180422L;

	private CloudServiceExceptionInfo exceptionInfo;

	public CloudServiceException(CloudServiceExceptionInfo ei) {
		super(ei.getCode(), ei.getMessage());
		// The full info, including class names and stack trace, stays reachable here.
		this.exceptionInfo = ei;
	}

	@Override
	protected int getGroupCode() {
		return 32787;
	}

	public CloudServiceExceptionInfo getExceptionInfo() {
		return exceptionInfo;
	}
}
