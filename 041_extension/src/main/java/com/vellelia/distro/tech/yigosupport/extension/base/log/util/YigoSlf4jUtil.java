/*
 * Gives callLogger's callback an SLF4J logger named after the class that called callLogger, so
 * that class needs no logger field. Loggers are found from the current stack trace and cached per
 * class name. When the caller is GeneralDBManager.sqlLog and debug is on, the first frame outside
 * GeneralDBManager is put in the MDC under SQL_EXECUTOR while the callback runs.
 */
package com.vellelia.distro.tech.yigosupport.extension.base.log.util;

import com.vellelia.yes.mid.connection.dbmanager.GeneralDBManager;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class YigoSlf4jUtil {

	public static String MDC_KEY_SQL_EXECUTOR = "SQL_EXECUTOR";
	
	private static final Logger DEF_LOG = LoggerFactory.getLogger(YigoSlf4jUtil.class);

	private static final Map<String,Logger> LOGS = new ConcurrentHashMap<>();
	
	private static Logger getLogger(StackTraceElement[] stacks) {
		// Frame 0 is Thread.getStackTrace, 1 is this method and 2 is callLogger, so frame 3 is the
		// code that called callLogger.
		final int index = 3;
		int stackLen = stacks.length;
		if (stackLen <= index) {
			return DEF_LOG;
		}
		String logger = stacks[index].getClassName();
		Logger log = LOGS.get(logger);
		if (null == log) {
			synchronized (YigoSlf4jUtil.class) {
				log = LoggerFactory.getLogger(logger);
				LOGS.put(logger, log);
			}
		}
		// 提供具体 SQL 执行位置支持
		if (log.isDebugEnabled() && SQL_LOGGER_CLASS.equals(logger) && SQL_LOGGER_METHOD.equals(stacks[index].getMethodName())) {
			for (int i = (index + 1); i < stackLen; i++) {
				String className = stacks[i].getClassName();
				if (!SQL_LOGGER_CLASS.equals(className)) {
					MDC.put(MDC_KEY_SQL_EXECUTOR, className + "#" + stacks[i].getMethodName());
					break;
				}
			}
		}
		return log;
	}
	
	private static String SQL_LOGGER_CLASS = GeneralDBManager.class.getName();
	private static String SQL_LOGGER_METHOD = "sqlLog";
	
	public interface LogCallback {
		void call(Logger log);
	}
	
	/**
	 * 处理日志记录
	 * + 如果你调用了这个方法，请不用定义 logger 相关代码
	 * 
	 * @param callback
	 */
	public static void callLogger(LogCallback callback) {
		Logger log = getLogger(Thread.currentThread().getStackTrace());
		try {
			callback.call(log);
		} finally {
			// Removed in finally so the SQL_EXECUTOR entry does not stay on this thread after the
			// callback, even if it throws.
			MDC.remove(MDC_KEY_SQL_EXECUTOR);
		}
		
	}
	
}
