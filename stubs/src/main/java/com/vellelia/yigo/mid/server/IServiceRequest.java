/*
 * Stand-in (stubs/) for the Yigo platform's IServiceRequest: a service call (service, cmd and the
 * other parameters) with the caller's session and address. JSON form:
 * {"clientID","host","port","mode","ip","contextName","language","locale","parameters":{...}}.
 */
package com.vellelia.yigo.mid.server;

import com.vellelia.yes.common.struct.StringHashMap;

import org.json.JSONObject;

public interface IServiceRequest {

	public Object getParameter(String key);

	public StringHashMap<Object> getParameterMap();

	public String getClientID();

	public String getHost();

	public String getPort();

	public String getIP();

	public String getLocale();

	public JSONObject toJSON() throws Throwable;

	public void formJSON(JSONObject json) throws Throwable;
}
