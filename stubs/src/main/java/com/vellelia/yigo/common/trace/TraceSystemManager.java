/*
 * Stand-in (stubs/) for the Yigo platform's TraceSystemManager: runs a piece of work and logs its
 * start, end and duration at the given level.
 */
package com.vellelia.yigo.common.trace;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.event.Level;

public class TraceSystemManager {

	public static <T> T withTraceLog(Callable<T> work, Object source, boolean logTime, Logger logger, Level level) {
		long start = System.currentTimeMillis();
		String name = null == source ? "" : source.getClass().getName();
		log(logger, level, "Trace start: " + name);
		try {
			return work.call();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			if (logTime) {
				log(logger, level, "Trace end: " + name + ", " + (System.currentTimeMillis() - start) + " ms");
			}
		}
	}

	private static void log(Logger logger, Level level, String msg) {
		switch (level) {
		case ERROR:
			logger.error(msg);
			break;
		case WARN:
			logger.warn(msg);
			break;
		case INFO:
			logger.info(msg);
			break;
		case DEBUG:
			logger.debug(msg);
			break;
		default:
			logger.trace(msg);
		}
	}
}
