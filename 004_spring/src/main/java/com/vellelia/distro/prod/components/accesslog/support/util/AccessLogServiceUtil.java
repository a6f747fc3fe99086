package com.vellelia.distro.prod.components.accesslog.support.util;

import com.vellelia.distro.prod.components.accesslog.api.proxy.AccessLogDBIORegister;
import com.vellelia.distro.prod.components.accesslog.api.proxy.AccessSaveLogTaskRegister;
import com.vellelia.distro.prod.components.accesslog.api.struc.AccessLogContext;
import com.vellelia.distro.prod.components.accesslog.support.config.AccessLogConfig;
import com.vellelia.distro.prod.components.accesslog.support.config.AccessLogTaskConfig;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers of the access log: the save mode and pool set at start-up, and the reading of
 * document facts.
 */
public class AccessLogServiceUtil {
	private static final Logger log = LoggerFactory.getLogger(AccessLogServiceUtil.class);

	private static boolean asyncSave = true;

	private static ExecutorService executorService;

	public static void setSaveAccessLogMethod(boolean async) {
		asyncSave = async;
	}

	public static void initExecutorServicePool(AccessLogTaskConfig config) {
		executorService = new ThreadPoolExecutor(config.getCorePoolSize(), config.getMaxPoolSize(),
				config.getKeepAliveSeconds(), TimeUnit.SECONDS, new ArrayBlockingQueue<>(config.getQueueCapacity()));
	}

	public static ExecutorService getExecutorService() {
		return executorService;
	}

	/**
	 * Async mode hands the log to the registered save task, else it is written directly. Errors
	 * are only logged, so saving never fails the service call.
	 */
	public static void saveAccessLog(AccessLogContext accessLogContext) {
		try {
			if (asyncSave) {
				AccessSaveLogTaskRegister.getInstance().addTask(accessLogContext);
			} else {
				AccessLogDBIORegister.getInstance().saveLog(accessLogContext.getAccessLogVO());
			}
		} catch (Throwable e) {
			log.error("save access log error:" + e.getMessage(), e);
		}
	}

	public static List<String> getDocNoColumns(boolean isDict) {
		return isDict ? AccessLogConfig.getDictDocNoColumns() : AccessLogConfig.getBillDocNoColumns();
	}

	/**
	 * 二级类型 3、5 为字典
	 */
	public static boolean isDictMetaDataObject(MetaDataObject metaDataObject) {
		int secondaryType = metaDataObject.getSecondaryType();
		return 3 == secondaryType || 5 == secondaryType;
	}

	/**
	 * Value of the first listed column that the table holds with a non-blank value in its first
	 * row, else defaultValue.
	 */
	public static String tryGetStringValue(DataTable dt, List<String> columns, String defaultValue) {
		if (null == dt || dt.size() == 0 || null == columns) {
			return defaultValue;
		}
		for (String column : columns) {
			if (dt.getMetaData().constains(column) && StringUtils.isNotBlank(dt.getString(0, column))) {
				return dt.getString(0, column);
			}
		}
		return defaultValue;
	}
}
