/*
 * Stand-in (stubs/) for the Yigo platform's ILogSvr: the log service named by core.properties LOGSVR.
 */
package com.vellelia.yigo.log;

import com.vellelia.yigo.struct.env.Env;

public interface ILogSvr {

	public String getFile();

	public void info(String message);

	public void debug(String message);

	public void debug(String message, Throwable err);

	public void error(String message, Throwable err);

	public void warn(String message);

	public void info(Env env, String message) throws Throwable;

	public void error(Env env, Throwable err) throws Throwable;
}
