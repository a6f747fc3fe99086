/*
 * Stand-in (stubs/) for the Yigo platform's IUpdateListener.
 */
package com.vellelia.yigo.mid.base;

public interface IUpdateListener {

	public void invoke(DefaultContext context) throws Throwable;
}
