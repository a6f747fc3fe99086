/*
 * Stand-in (stubs/) for the Yigo platform's CustomCmdFactory: setMatcher adds a matcher; create asks
 * them in the order added and gives the first command found (null: the service itself runs).
 */
package com.vellelia.yes.mid.service.cmd;

import com.vellelia.yigo.mid.service.ICustomCmd;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CustomCmdFactory {
	private static final CustomCmdFactory INSTANCE = new CustomCmdFactory();

	private final List<ICustomCmdMatcher> matchers = new CopyOnWriteArrayList<>();

	public static CustomCmdFactory getInstance() {
		return INSTANCE;
	}

	public void setMatcher(ICustomCmdMatcher matcher) {
		matchers.add(matcher);
	}

	/**
	 * Drops every matcher (a platform restart registers them afresh).
	 */
	public void reset() {
		matchers.clear();
	}

	public ICustomCmd create(String serviceId, Map<String, Object> args) throws Throwable {
		for (ICustomCmdMatcher m : matchers) {
			ICustomCmd cmd = m.find(serviceId, args);
			if (null != cmd) {
				return cmd;
			}
		}
		return null;
	}
}
