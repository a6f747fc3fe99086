/*
 * Stand-in (stubs/) for the Yigo platform's YigoInitializer: keeps the installed IInitProcess, which
 * ServerStart calls while the server starts.
 */
package com.vellelia.yigo.mid.init;

public class YigoInitializer {
	private static volatile IInitProcess initProcess;

	public static void setInitProcess(IInitProcess process) {
		initProcess = process;
	}

	public static IInitProcess getInitProcess() {
		return initProcess;
	}
}
