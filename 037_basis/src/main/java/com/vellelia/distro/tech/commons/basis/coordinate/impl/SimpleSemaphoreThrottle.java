/*
 * Limits how often a consumer is called when semaphores arrive in bursts, keeping at most one
 * pending delivery. Each onFilter call cancels the pending delivery, then decides whether to
 * deliver now or schedule this semaphore after step. It delivers now on the first call ever, when
 * the semaphore's time is more than maxStep past the last immediate delivery, when maxCount calls
 * have gathered, or when the gap since the previous call exceeds step. All state is shared under
 * the instance monitor.
 */
package com.vellelia.distro.tech.commons.basis.coordinate.impl;

import com.vellelia.distro.tech.commons.basis.coordinate.struct.Semaphore;
import com.vellelia.distro.tech.commons.basis.coordinate.struct.ThrottleConfig;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class SimpleSemaphoreThrottle {
	final Duration step;
	final int maxCount;
	final Duration maxStep;
	final ScheduledExecutorService executor;
	
	public SimpleSemaphoreThrottle(ThrottleConfig config) {
		this(config.getStep(), config.getMaxCount(), config.getMaxStep(), config.getExecutor());
	}
	
	public SimpleSemaphoreThrottle(Duration step, int maxCount, Duration maxStep, ScheduledExecutorService executor) {
		this.step = step;
		this.maxCount = maxCount;
		this.maxStep = maxStep;
		this.executor = executor;
	}
	
	private LocalDateTime lastTime;
	private int count;
	private LocalDateTime lastPostTime;
	private Semaphore nextSemaphore;
	private Consumer<Semaphore> nextAction;
	private ScheduledFuture nextFuture;
	
	/**
	 * prevTime is always set once lastPostTime is, because the first call returns early at the
	 * null check.
	 */
	public synchronized void onFilter(Semaphore semaphore, Consumer<Semaphore> nextAction) {
		LocalDateTime prevTime = lastTime;
		lastTime = LocalDateTime.now();
		if (nextFuture != null) {
			nextFuture.cancel(false);
		}
		if (lastPostTime == null) {
			postRun(semaphore, nextAction);
			return;
		}
		// Compares the semaphore's own timestamp, not the current clock, against the last
		// immediate delivery.
		if (lastPostTime.plus(maxStep).isBefore(semaphore.time)) {
			postRun(semaphore, nextAction);
			return;
		}
		// postRun resets count to 0. With maxCount 5, calls two through five after a delivery are
		// deferred, and the sixth reaches count 5 and is delivered now.
		if (++count >= maxCount) {
			postRun(semaphore, nextAction);
			return;
		}
		if (prevTime.plus(step).isBefore(lastTime)) {
			postRun(semaphore, nextAction);
			return;
		}
		this.nextAction = nextAction;
		this.nextSemaphore = semaphore;
		// If another call arrives within step, it cancels this future and replaces the stored
		// semaphore, so only the latest one is delivered.
		this.nextFuture = executor.schedule(this::delayRun, step.toMillis(), TimeUnit.MILLISECONDS);
	}
	
	private void postRun(Semaphore semaphore, Consumer<Semaphore> nextAction) {
		this.count = 0;
		this.lastPostTime = LocalDateTime.now();
		this.nextSemaphore = null;
		this.nextAction = null;
		nextAction.accept(semaphore);
	}
	
	/**
	 * The delayed run does not reset count or lastPostTime.
	 */
	private synchronized void delayRun() {
		if (nextFuture.isCancelled() || nextAction == null || nextSemaphore == null)
			return;
		nextAction.accept(nextSemaphore);
	}
}
