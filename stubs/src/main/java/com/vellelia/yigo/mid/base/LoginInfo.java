/*
 * Stand-in (stubs/) for the Yigo platform's LoginInfo: what a login is asked for.
 */
package com.vellelia.yigo.mid.base;

import java.util.Map;

public class LoginInfo {
	private final String user;
	private final String password;
	private final int mode;
	private final Map<String, Object> paras;

	public LoginInfo(String user, String password, long ticketTime, int mode, String locale, Map<String, Object> paras) {
		this.user = user;
		this.password = password;
		this.mode = mode;
		this.paras = paras;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public int getMode() {
		return mode;
	}

	public Map<String, Object> getParas() {
		return paras;
	}
}
