/*
 * Called from the SemaphoreEventBus constructor, receiving the bus being built.
 */
package com.vellelia.distro.tech.commons.basis.coordinate.intf;

import com.vellelia.distro.tech.commons.basis.coordinate.SemaphoreEventBus;

public interface ISemaphoreChannelFactory {
	ISemaphoreChannel createChannel(SemaphoreEventBus eventBus) throws Exception;
}
