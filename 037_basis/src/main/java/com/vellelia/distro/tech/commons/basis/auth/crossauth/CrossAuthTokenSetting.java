/*
 * Holds a caller's expected token and the allowed clock drift for its apply time, defaulting to
 * five minutes, or 300,000 ms, either side.
 */
package com.vellelia.distro.tech.commons.basis.auth.crossauth;

public class CrossAuthTokenSetting {

	//授权令牌
    private String token;
    //为防止重放,验证时需配置Request Det对比时间范围(毫秒)
    private long maxTimeDriftMs = 5 * 60 * 1000;
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public long getMaxTimeDriftMs() {
		return maxTimeDriftMs;
	}
	public void setMaxTimeDriftMs(long maxTimeDriftMs) {
		this.maxTimeDriftMs = maxTimeDriftMs;
	}
    
    
}
