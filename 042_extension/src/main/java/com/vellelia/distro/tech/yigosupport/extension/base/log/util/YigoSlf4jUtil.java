/*
 * Resolves an SLF4J logger named after the class found at a fixed depth of the call stack, caches
 * it by class name in a concurrent map, and hands it to a callback. When debug is enabled and that
 * frame is GeneralDBManager's sqlLog method, the stack walk continues to the first frame outside
 * GeneralDBManager and stores its class#method in the MDC under SQL_EXECUTOR. callLogger removes
 * that key after the callback, so it does not carry over to later log lines on the same thread.
 */
package com.vellelia.distro.tech.yigosupport.extension.base.log.util;

import com.vellelia.yes.mid.connection.dbmanager.GeneralDBManager;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class YigoSlf4jUtil
{
	public static String MDC_KEY_SQL_EXECUTOR = "SQL_EXECUTOR";
	
	private static final Logger defLog = LoggerFactory.getLogger(YigoSlf4jUtil.class);
	private static final Map<String, Logger> logs = new ConcurrentHashMap<String, Logger>();
	
	private static String SQL_LOGGER_CLASS = GeneralDBManager.class.getName(); 
	private static String SQL_LOGGER_METHOD = "sqlLog";

	/**
	 * 取调用方（堆栈第 3 层）的类名对应的 Logger；
	 * 若调用方为 Yigo 的 SQL 日志方法，则在 MDC 中记录实际执行 SQL 的类与方法
	 */
	private static Logger getLogger(StackTraceElement[] stacks)
	{
		// The trace is captured in callLogger: frame 0 is Thread.getStackTrace, 1 is callLogger, 2
		// its direct caller, and 3 the method that called that caller.
		int index = 3;
		int stackLen = stacks.length;
		// Stacks too short to reach frame 3 fall back to this utility's own logger.
		if (stackLen <= index) return defLog;
		String logger = stacks[index].getClassName();
		Logger log = logs.get(logger);
		if (null == log)
		{
			synchronized (YigoSlf4jUtil.class)
			{
				log = LoggerFactory.getLogger(logger);
				logs.put(logger, log);				
			}
		}
		// The stack walk and MDC write happen only when debug is enabled for the resolved logger.
		if (log.isDebugEnabled())
		{
			if(SQL_LOGGER_CLASS.equals(logger) && SQL_LOGGER_METHOD.equals(stacks[index].getMethodName()))
			{
				// Example: with frames sqlLog, another GeneralDBManager method and then Foo.bar,
				// SQL_EXECUTOR becomes "Foo#bar"; if every higher frame is GeneralDBManager,
				// nothing is put.
				for (int i = index + 1; i < stackLen; i++)
				{
					String className = stacks[i].getClassName();
					if(! SQL_LOGGER_CLASS.equals(className))
					{
						MDC.put(MDC_KEY_SQL_EXECUTOR, className + "#" + stacks[i].getMethodName());
						break ;
					}
				}				
			}
		}
		return log;
	}
	
	public interface LogCallback
	{
		void call(Logger log);
	}
	
	/**
	 * 调用 SLF4J Logger 打印日志
	 * 对 Yigo 的 debug 日志做特殊处理（见 getLogger）
	 * @param callback
	 */
	public static void callLogger(LogCallback callback)
	{
		Logger log = getLogger(Thread.currentThread().getStackTrace());
		try
		{
			callback.call(log);
		}
		finally
		{
			// Runs even when the callback throws, and is harmless when no key was put.
			MDC.remove(MDC_KEY_SQL_EXECUTOR);
		}
	}
}
