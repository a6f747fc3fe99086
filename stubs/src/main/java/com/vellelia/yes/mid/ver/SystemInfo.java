/*
 * Stand-in (stubs/) for the Yigo platform's SystemInfo: version and build of the platform, here the
 * stand-in's own.
 */
package com.vellelia.yes.mid.ver;

public class SystemInfo {

	public static String getVersion() {
		return "stand-in";
	}

	public static String getBuildID() {
		return "0";
	}
}
