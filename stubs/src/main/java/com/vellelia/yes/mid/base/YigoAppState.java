/*
 * Stand-in (stubs/) for the Yigo platform's YigoAppState: 0 starting, 200 ready, -1 stopped (start failed).
 */
package com.vellelia.yes.mid.base;

public class YigoAppState {
	public static final int READY = 200;
	public static final int STOPPED = -1;

	private static volatile int state = 0;

	public static int getState() {
		return state;
	}

	public static void setState(int newState) {
		state = newState;
	}
}
