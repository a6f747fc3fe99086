/*
 * Stand-in (stubs/) for the Yigo platform's SessionInfo: what login keeps of a logged-in client (it
 * refers to JDK types and its interface only: 037's cache-description self test loads it alone).
 */
package com.vellelia.yes.mid.auth.cache;

import com.vellelia.yigo.mid.session.ISessionInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionInfo implements ISessionInfo, Serializable {
	private static final long serialVersionUID = 1L;

	private final String clientID;
	private final Long operatorID;
	private final String operatorCode;
	private final String operatorName;
	private final int mode;
	private final String ip;
	private final HashMap<String, Object> sessionParas = new HashMap<>();

	public SessionInfo(String clientID, Long operatorID, String operatorCode, String operatorName, int mode, String ip,
			Map<String, Object> sessionParas) {
		this.clientID = clientID;
		this.operatorID = operatorID;
		this.operatorCode = operatorCode;
		this.operatorName = operatorName;
		this.mode = mode;
		this.ip = ip;
		if (null != sessionParas) {
			this.sessionParas.putAll(sessionParas);
		}
	}

	@Override
	public String getClientID() {
		return clientID;
	}

	@Override
	public String getIP() {
		return ip;
	}

	@Override
	public String getClusterID() {
		return null;
	}

	@Override
	public Long getGuestUserID() {
		return null;
	}

	@Override
	public int getMode() {
		return mode;
	}

	@Override
	public Map<String, Object> getSessionParas() {
		return sessionParas;
	}

	@Override
	public String getTicketID() {
		return clientID;
	}

	@Override
	public Long getOperatorID() {
		return operatorID;
	}

	@Override
	public String getOperatorCode() {
		return operatorCode;
	}

	@Override
	public String getOperatorName() {
		return operatorName;
	}

	@Override
	public List<Long> getRoleIDList() {
		return new ArrayList<>();
	}
}
