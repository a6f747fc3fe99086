/*
 * Mutable settings holder passed to ILeaderStatusDetector.register for a key. Unless set,
 * heartbeatSecond is 60, maxHeartbeatCount 10, retryCount 3 and sleepSecondAfterError 0.
 */
package com.vellelia.distro.tech.commons.basis.coordinate.struct;

/**
 * 领导节点配置
 */
public class LeaderStatusConfig {
	private int heartbeatSecond = 60;
	/**
	 * Declared long, unlike the int fields beside it.
	 */
	private long maxHeartbeatCount = 10;
	private int retryCount = 3;
	private int sleepSecondAfterError = 0;
	
	public int getHeartbeatSecond() {
		return heartbeatSecond;
	}
	
	public void setHeartbeatSecond(int heartbeatSecond) {
		this.heartbeatSecond = heartbeatSecond;
	}
	
	public long getMaxHeartbeatCount() {
		return maxHeartbeatCount;
	}
	
	public void setMaxHeartbeatCount(long maxHeartbeatCount) {
		this.maxHeartbeatCount = maxHeartbeatCount;
	}
	
	public int getRetryCount() {
		return retryCount;
	}
	
	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}
	
	public int getSleepSecondAfterError() {
		return sleepSecondAfterError;
	}
	
	public void setSleepSecondAfterError(int sleepSecondAfterError) {
		this.sleepSecondAfterError = sleepSecondAfterError;
	}
}
