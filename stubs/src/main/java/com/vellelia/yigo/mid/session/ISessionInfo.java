/*
 * Stand-in (stubs/) for the Yigo platform's ISessionInfo: one logged-in client.
 */
package com.vellelia.yigo.mid.session;

import java.util.List;
import java.util.Map;

public interface ISessionInfo {

	public String getClientID();

	public String getIP();

	public String getClusterID();

	public Long getGuestUserID();

	public int getMode();

	public Map<String, Object> getSessionParas();

	public String getTicketID();

	public Long getOperatorID();

	public String getOperatorCode();

	public String getOperatorName();

	public List<Long> getRoleIDList();
}
