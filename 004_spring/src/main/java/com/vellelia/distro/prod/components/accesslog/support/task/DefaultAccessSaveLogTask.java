package com.vellelia.distro.prod.components.accesslog.support.task;

import com.vellelia.distro.prod.components.accesslog.api.intf.IAccessSaveLogTask;
import com.vellelia.distro.prod.components.accesslog.api.proxy.AccessLogDBIORegister;
import com.vellelia.distro.prod.components.accesslog.api.struc.AccessLogContext;
import com.vellelia.distro.prod.components.accesslog.support.util.AccessLogServiceUtil;

import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saves access logs on the pool set up by AccessLogServiceUtil.initExecutorServicePool. A full
 * queue drops the log with an error line instead of failing the call.
 */
public class DefaultAccessSaveLogTask implements IAccessSaveLogTask {
	private static final Logger log = LoggerFactory.getLogger(DefaultAccessSaveLogTask.class);

	@Override
	public void addTask(AccessLogContext accessLogContext) {
		try {
			AccessLogServiceUtil.getExecutorService().execute(() -> {
				try {
					AccessLogDBIORegister.getInstance().saveLog(accessLogContext.getAccessLogVO());
				} catch (Throwable e) {
					log.error("save access log error:" + e.getMessage(), e);
				}
			});
		} catch (RejectedExecutionException e) {
			log.error("access log queue is full, log dropped:" + e.getMessage());
		}
	}
}
