/*
 * Keeps one process-wide bus that routes semaphores by key, through an optional throttle each way.
 * Outgoing: postSend looks up the Sender registered for the key, which hands the semaphore to the
 * channel either directly or through its throttle. Incoming: onReceiver looks up the Receiver for
 * the key, which hands it to the registered consumer the same way. The channel is built by a
 * replaceable factory that receives the bus itself. Keys with no registration are dropped without
 * notice.
 */
package com.vellelia.distro.tech.commons.basis.coordinate;

import com.vellelia.distro.tech.commons.basis.coordinate.impl.SimpleSemaphoreChannel;
import com.vellelia.distro.tech.commons.basis.coordinate.impl.SimpleSemaphoreThrottle;
import com.vellelia.distro.tech.commons.basis.coordinate.intf.ISemaphoreChannel;
import com.vellelia.distro.tech.commons.basis.coordinate.intf.ISemaphoreChannelFactory;
import com.vellelia.distro.tech.commons.basis.coordinate.intf.ISemaphoreConsumer;
import com.vellelia.distro.tech.commons.basis.coordinate.struct.Semaphore;
import com.vellelia.distro.tech.commons.basis.coordinate.struct.ThrottleConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SemaphoreEventBus {
	
	private static SemaphoreEventBus INSTANCE;
	/**
	 * Read only when the singleton is first built, so setFactory must run before the first
	 * getINSTANCE call to have any effect on it.
	 */
	private static ISemaphoreChannelFactory factory = SimpleSemaphoreChannel::new;
	private final ISemaphoreChannel channel;
	
	public static void setFactory(ISemaphoreChannelFactory factory) {
		if (factory == null)
			throw new IllegalArgumentException();
		SemaphoreEventBus.factory = factory;
	}
	
	/**
	 * On a constructor failure the error is logged and the original exception is rethrown
	 * unchecked through ExceptionUtils.rethrow. INSTANCE stays null, so a later call tries to
	 * build the bus again.
	 */
	public static SemaphoreEventBus getINSTANCE() {
		if (INSTANCE == null) {
			synchronized (SemaphoreEventBus.class) {
				if (INSTANCE == null) {
					try {
						INSTANCE = new SemaphoreEventBus(factory);
					} catch (Exception e) {
						log.error("SemaphoreEventBus 初始化失败,使用默认本地实现!", e);
						return ExceptionUtils.rethrow(e);
					}
				}
			}
		}
		return INSTANCE;
	}
	
	private static final Logger log = LoggerFactory.getLogger(SemaphoreEventBus.class);
	
	/**
	 * Fallback throttles for registrations that pass a null config. They are read at registration
	 * time, so changing them afterwards leaves existing senders and receivers unchanged.
	 */
	private ThrottleConfig sendThrottle;
	private ThrottleConfig receiveThrottle;
	
	private final Map<String, Sender> senderMap = new HashMap<>();
	private final Map<String, Receiver> receiverMap = new HashMap<>();
	
	public SemaphoreEventBus(ISemaphoreChannelFactory factory) throws Exception {
		// The map field initializers have already run by this point, so the factory gets a bus
		// whose registration maps exist.
		this.channel = factory.createChannel(this);
	}
	
	public final void registerSender(String semaphoreKey, ThrottleConfig config) {
		// Registering the same key again replaces the earlier Sender and drops its throttle state.
		// If both config and sendThrottle are null, the sender sends without throttling.
		senderMap.put(semaphoreKey, new Sender(semaphoreKey, config == null ? sendThrottle : config));
	}
	
	public Sender getSender(String semaphoreKey) {
		return senderMap.get(semaphoreKey);
	}
	
	public boolean canSend(String semaphoreKey) {
		return senderMap.containsKey(semaphoreKey);
	}
	
	public final void registerReceiver(String semaphoreKey, ISemaphoreConsumer consumer, ThrottleConfig config) {
		Receiver receiver = new Receiver(semaphoreKey, consumer, config == null ? receiveThrottle : config);
		receiverMap.put(semaphoreKey, receiver);
	}
	
	public final Receiver getReceiver(String semaphoreKey) {
		return receiverMap.get(semaphoreKey);
	}
	
	public ThrottleConfig getSendThrottle() {
		return sendThrottle;
	}
	
	public void setSendThrottle(ThrottleConfig sendThrottle) {
		this.sendThrottle = sendThrottle;
	}
	
	public ThrottleConfig getReceiveThrottle() {
		return receiveThrottle;
	}
	
	public void setReceiveThrottle(ThrottleConfig receiveThrottle) {
		this.receiveThrottle = receiveThrottle;
	}
	
	/**
	 * Each Sender owns its own throttle instance, so throttling state is kept per key.
	 */
	private final class Sender {
		public final String key;
		private final ThrottleConfig config;
		private final SimpleSemaphoreThrottle throttle;
		
		public Sender(String key, ThrottleConfig config) {
			this.key = key;
			this.config = config;
			this.throttle = config == null ? null : new SimpleSemaphoreThrottle(config);
		}
		
		public void doSend(Semaphore semaphore) {
			if (throttle != null) {
				// Through the throttle, the channel may be called now, later on the throttle's
				// executor thread, or not at all if a newer semaphore supersedes this one.
				throttle.onFilter(semaphore, channel::doSend);
			} else {
				channel.doSend(semaphore);
			}
		}
	}
	
	private class Receiver {
		public final String key;
		public final Consumer<Semaphore> consumer;
		private final ThrottleConfig config;
		private final SimpleSemaphoreThrottle throttle;
		
		public Receiver(String key, Consumer<Semaphore> consumer, ThrottleConfig config) {
			this.key = key;
			this.consumer = consumer;
			this.config = config;
			this.throttle = config == null ? null : new SimpleSemaphoreThrottle(config);
		}
		
		public void onSemaphore(Semaphore semaphore) {
			if (throttle != null) {
				throttle.onFilter(semaphore, consumer);
			} else {
				consumer.accept(semaphore);
			}
		}
	}
	
	/**
	 * Does nothing when no sender is registered for semaphore.key.
	 */
	public void postSend(Semaphore semaphore) {
		Sender sender;
		if ((sender = getSender(semaphore.key)) != null) {
			sender.doSend(semaphore);
		}
	}
	
	public void postSend(String semaphore) {
		postSend(new Semaphore(semaphore));
	}
	
	/**
	 * Entry point for incoming semaphores. A key with no registered receiver is ignored.
	 */
	public void onReceiver(Semaphore semaphore) {
		Receiver receiver;
		if ((receiver = getReceiver(semaphore.key)) != null) {
			receiver.onSemaphore(semaphore);
		}
	}
}
