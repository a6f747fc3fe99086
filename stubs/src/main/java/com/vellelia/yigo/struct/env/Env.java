// Stand-in for the Yigo platform's Env: the session environment of a context (client, operator, mode, locale, host/port).
package com.vellelia.yigo.struct.env;

import java.util.List;
import java.util.Map;

public class Env {

	private String clientID;
	private String clientIP;
	private String clusterid;
	private Long guestUserID;
	private int mode;
	private Map<String, Object> sessionParas;
	private String ticketID;
	private Long userID;
	private List<Long> roleIDList;
	private String userName;
	private String userCode;
	private String time;
	private String locale;
	private String host;
	private String port;

	public String getClientID() {
		return clientID;
	}

	public void setClientID(String clientID) {
		this.clientID = clientID;
	}

	public String getClientIP() {
		return clientIP;
	}

	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}

	public void setClusterid(String clusterid) {
		this.clusterid = clusterid;
	}

	public void setGuestUserID(Long guestUserID) {
		this.guestUserID = guestUserID;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setSessionParas(Map<String, Object> sessionParas) {
		this.sessionParas = sessionParas;
	}

	public void setTicketID(String ticketID) {
		this.ticketID = ticketID;
	}

	public Long getUserID() {
		return userID;
	}

	public void setUserID(Long userID) {
		this.userID = userID;
	}

	public void setRoleIDList(List<Long> roleIDList) {
		this.roleIDList = roleIDList;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserCode() {
		return userCode;
	}

	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}
}
