/*
 * Mutable settings bean that holds a step duration, a maximum count, a maximum step and the
 * scheduled executor they are used with.
 */
package com.vellelia.distro.tech.commons.basis.coordinate.struct;

import java.time.Duration;
import java.util.concurrent.ScheduledExecutorService;

/**
 * 信号节流配置, 见 SimpleSemaphoreThrottle
 */
public class ThrottleConfig {
	private Duration step;
	/**
	 * A primitive, so it is 0 when unset; step, maxStep and executor stay null until their setters
	 * are called.
	 */
	private int maxCount;
	private Duration maxStep;
	private ScheduledExecutorService executor;

	public Duration getStep() {
		return step;
	}

	public void setStep(Duration step) {
		this.step = step;
	}

	public int getMaxCount() {
		return maxCount;
	}

	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}

	public Duration getMaxStep() {
		return maxStep;
	}

	public void setMaxStep(Duration maxStep) {
		this.maxStep = maxStep;
	}

	public ScheduledExecutorService getExecutor() {
		return executor;
	}

	public void setExecutor(ScheduledExecutorService executor) {
		this.executor = executor;
	}
}
