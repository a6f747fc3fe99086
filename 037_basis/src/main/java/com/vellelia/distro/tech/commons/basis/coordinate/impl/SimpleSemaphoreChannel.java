/*
 * Delivers a semaphore by passing it straight to the event bus's receiver hook in a direct call,
 * with no network or queue between sender and receivers.
 */
package com.vellelia.distro.tech.commons.basis.coordinate.impl;

import com.vellelia.distro.tech.commons.basis.coordinate.SemaphoreEventBus;
import com.vellelia.distro.tech.commons.basis.coordinate.intf.ISemaphoreChannel;
import com.vellelia.distro.tech.commons.basis.coordinate.struct.Semaphore;

/**
 * 本地信道: 发送的信号直接交给本进程的接收者
 */
public class SimpleSemaphoreChannel implements ISemaphoreChannel {

	private final SemaphoreEventBus eventBus;

	public SimpleSemaphoreChannel(SemaphoreEventBus eventBus) {
		this.eventBus = eventBus;
	}

	@Override
	public void doSend(Semaphore semaphore) {
		// Anything onReceiver throws propagates to the caller of doSend.
		eventBus.onReceiver(semaphore);
	}
}
