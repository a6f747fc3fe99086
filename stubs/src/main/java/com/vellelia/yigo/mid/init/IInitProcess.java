/*
 * Stand-in (stubs/) for the Yigo platform's IInitProcess: told of the server's start and stop.
 */
package com.vellelia.yigo.mid.init;

public interface IInitProcess {

	public void doPreInit(boolean isRestart);

	public void doPostInit(boolean isRestart);

	public void doPreDestroy();

	public void doPostDestroy();

	public void initErrProcess(Throwable e);

	public void destroyErrProcess(Throwable e);
}
