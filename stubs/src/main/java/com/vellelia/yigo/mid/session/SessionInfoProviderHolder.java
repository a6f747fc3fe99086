/*
 * Stand-in (stubs/) for the Yigo platform's SessionInfoProviderHolder: one in-memory session map per
 * login mode (1 PC, 2 mobile, ...). Login puts the session there, logout removes it.
 */
package com.vellelia.yigo.mid.session;

import com.vellelia.yigo.struct.env.Env;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionInfoProviderHolder {
	private static final Map<Integer, ISessionInfoProvider> PROVIDERS = new ConcurrentHashMap<>();

	public static ISessionInfoProvider getProvider(int mode) {
		return PROVIDERS.computeIfAbsent(mode, m -> {
			Map<String, ISessionInfo> sessions = new ConcurrentHashMap<>();
			ISessionInfoMap map = new ISessionInfoMap() {
				@Override
				public ISessionInfo get(String clientID) {
					return null == clientID ? null : sessions.get(clientID);
				}

				@Override
				public void put(ISessionInfo session) {
					sessions.put(session.getClientID(), session);
				}

				@Override
				public ISessionInfo remove(String clientID) {
					return null == clientID ? null : sessions.remove(clientID);
				}
			};
			return () -> map;
		});
	}

	/**
	 * Puts a session's client, operator and mode into env.
	 */
	public static void applyTo(ISessionInfo si, Env env) {
		env.setClientID(si.getClientID());
		env.setClientIP(si.getIP());
		env.setClusterid(si.getClusterID());
		env.setGuestUserID(si.getGuestUserID());
		env.setMode(si.getMode());
		env.setSessionParas(si.getSessionParas());
		env.setTicketID(si.getTicketID());
		env.setUserID(si.getOperatorID());
		env.setUserCode(si.getOperatorCode());
		env.setUserName(si.getOperatorName());
		env.setRoleIDList(si.getRoleIDList());
	}

	/**
	 * The session of a client id in any mode (PC first), null when there is none.
	 */
	public static ISessionInfo find(String clientID) {
		ISessionInfo pc = getProvider(1).getSessionInfoMap().get(clientID);
		if (null != pc) {
			return pc;
		}
		for (ISessionInfoProvider p : PROVIDERS.values()) {
			ISessionInfo si = p.getSessionInfoMap().get(clientID);
			if (null != si) {
				return si;
			}
		}
		return null;
	}
}
