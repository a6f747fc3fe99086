/*
 * Stand-in (stubs/) for the Yigo platform's ISessionInfoProvider.
 */
package com.vellelia.yigo.mid.session;

public interface ISessionInfoProvider {

	public ISessionInfoMap getSessionInfoMap();
}
