/*
 * Stand-in (stubs/) for the Yigo platform's TempSessionInfo (a short-lived session; only its type is
 * named by the callers).
 */
package com.vellelia.yes.mid.auth.cache;

import java.util.Map;

public class TempSessionInfo extends SessionInfo {
	private static final long serialVersionUID = 1L;

	public TempSessionInfo(String clientID, Long operatorID, String operatorCode, String operatorName, int mode, String ip,
			Map<String, Object> sessionParas) {
		super(clientID, operatorID, operatorCode, operatorName, mode, ip, sessionParas);
	}
}
