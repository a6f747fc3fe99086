/*
 * Single outbound operation used by SemaphoreEventBus senders.
 */
package com.vellelia.distro.tech.commons.basis.coordinate.intf;

import com.vellelia.distro.tech.commons.basis.coordinate.struct.Semaphore;

/**
 * 信道发送
 */
public interface ISemaphoreChannel {
	void doSend(Semaphore semaphore);
}
