/*
 * Stand-in (stubs/) for the Yigo platform's LogSvr: the platform log, written through the ILogSvr
 * class named by core.properties LOGSVR (set at start), else through SLF4J.
 */
package com.vellelia.yes.log;

import com.vellelia.yigo.log.ILogSvr;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogSvr {
	private static final Logger log = LoggerFactory.getLogger(LogSvr.class);
	private static final LogSvr INSTANCE = new LogSvr();
	private static volatile ILogSvr impl;

	public static LogSvr getInstance() {
		return INSTANCE;
	}

	public static void setLogSvr(ILogSvr logSvr) {
		impl = logSvr;
	}

	public void info(String message) {
		if (null != impl) {
			impl.info(message);
		} else {
			log.info(message);
		}
	}

	public void debug(String message) {
		if (null != impl) {
			impl.debug(message);
		} else {
			log.debug(message);
		}
	}

	public void error(String message, Throwable err) {
		if (null != impl) {
			impl.error(message, err);
		} else {
			log.error(message, err);
		}
	}
}
