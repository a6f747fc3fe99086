/*
 * Stand-in (stubs/) for the Yigo platform's Logout: drops the session of the context's client id.
 */
package com.vellelia.yigo.mid.auth;

import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.session.ISessionInfo;
import com.vellelia.yigo.mid.session.SessionInfoProviderHolder;

public class Logout {

	public void doLogout(DefaultContext context) throws Throwable {
		String clientID = context.getEnv().getClientID();
		ISessionInfo si = SessionInfoProviderHolder.find(clientID);
		if (null != si) {
			SessionInfoProviderHolder.getProvider(si.getMode()).getSessionInfoMap().remove(clientID);
		}
		context.getEnv().setUserID(null);
	}
}
