/*
 * Stand-in (stubs/) for the Yigo platform's ISessionInfoMap: the sessions of one login mode by client id.
 */
package com.vellelia.yigo.mid.session;

public interface ISessionInfoMap {

	public ISessionInfo get(String clientID);

	public void put(ISessionInfo session);

	public ISessionInfo remove(String clientID);
}
