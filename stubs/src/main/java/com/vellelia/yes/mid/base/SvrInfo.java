/*
 * Stand-in (stubs/) for the Yigo platform's SvrInfo: the server's work dir (the folder of
 * core.properties, ending with a separator) and web app folder (the work dir's "webapp" folder).
 */
package com.vellelia.yes.mid.base;

import java.io.File;

public class SvrInfo {
	private static volatile String workDir;

	public static String getWorkDir() {
		return workDir;
	}

	public static void setWorkDir(String dir) {
		workDir = dir;
	}

	public static String getWebappPath() {
		return new File(workDir, "webapp").getPath();
	}
}
