/*
 * Plain mutable bean with a getter and a setter for each of its three values; it does no checking
 * of its own.
 */
package com.vellelia.distro.tech.commons.basis.auth.crossauth;

/**
 * 跨服务认证数据: 调用方 ID, 申请时间 (毫秒) 与令牌
 */
public class CrossAuthData {

	private String callerId;
	/**
	 * A primitive long, so it is 0 until set.
	 */
	private long applyTime;
	private String token;

	public String getCallerId() {
		return callerId;
	}

	public void setCallerId(String callerId) {
		this.callerId = callerId;
	}

	public long getApplyTime() {
		return applyTime;
	}

	public void setApplyTime(long applyTime) {
		this.applyTime = applyTime;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
