/*
 * Stand-in (stubs/) for the Yigo platform's older LogSvr name: the same log as com.vellelia.yes.log.LogSvr.
 */
package com.vellelia.yes.common.log;

public class LogSvr {
	private static final LogSvr INSTANCE = new LogSvr();

	public static LogSvr getInstance() {
		return INSTANCE;
	}

	public void info(String message) {
		com.vellelia.yes.log.LogSvr.getInstance().info(message);
	}

	public void error(String message, Throwable err) {
		com.vellelia.yes.log.LogSvr.getInstance().error(message, err);
	}
}
