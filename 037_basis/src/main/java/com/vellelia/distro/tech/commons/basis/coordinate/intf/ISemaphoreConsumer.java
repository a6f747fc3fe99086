package com.vellelia.distro.tech.commons.basis.coordinate.intf;

import com.vellelia.distro.tech.commons.basis.coordinate.struct.Semaphore;

import java.util.function.Consumer;

/**
 * Lambdas written as onSemaphore can be passed wherever Consumer<Semaphore> is expected, because
 * accept forwards to onSemaphore.
 */
@FunctionalInterface
public interface ISemaphoreConsumer extends Consumer<Semaphore> {
	
	void onSemaphore(Semaphore semaphore);
	
	@Override
	default void accept(Semaphore semaphore) {
		onSemaphore(semaphore);
	}
	
}
