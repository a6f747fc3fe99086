/*
 * Carries one access log event into IAccessSaveLogTask.addTask: the service context, the log
 * record and an optional throwable.
 */
package com.vellelia.distro.prod.components.accesslog.api.struc;

import com.vellelia.yigo.mid.base.IServiceContext;

public class AccessLogContext {
	private IServiceContext serviceContext;
	
	private AccessLogVO accessLogVO;
	
	/**
	 * Starts as null, and it stays null unless setThrowable is called, meaning no throwable was
	 * recorded.
	 */
	private Throwable throwable = null;

	public IServiceContext getServiceContext() {
		return serviceContext;
	}

	public void setServiceContext(IServiceContext serviceContext) {
		this.serviceContext = serviceContext;
	}

	public AccessLogVO getAccessLogVO() {
		return accessLogVO;
	}

	public void setAccessLogVO(AccessLogVO accessLogVO) {
		this.accessLogVO = accessLogVO;
	}

	public Throwable getThrowable() {
		return throwable;
	}

	public void setThrowable(Throwable throwable) {
		this.throwable = throwable;
	}
}
