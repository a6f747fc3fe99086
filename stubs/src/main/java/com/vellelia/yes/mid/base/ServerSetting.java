/*
 * Stand-in (stubs/) for the Yigo platform's ServerSetting: settings read from core.properties at
 * start; ReadOnly=true marks a read-only (follower) server. null before the start read them.
 */
package com.vellelia.yes.mid.base;

import java.util.Properties;

public class ServerSetting {
	private static volatile ServerSetting instance;

	private final boolean readOnly;

	public ServerSetting(Properties core) {
		this.readOnly = Boolean.parseBoolean(core.getProperty("ReadOnly", "false").trim());
	}

	public static ServerSetting getInstance() {
		return instance;
	}

	public static void setInstance(ServerSetting setting) {
		instance = setting;
	}

	public boolean isReadOnly() {
		return readOnly;
	}
}
