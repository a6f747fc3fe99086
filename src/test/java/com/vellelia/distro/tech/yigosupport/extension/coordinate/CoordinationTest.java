/*
 * Checks leader detection and semaphore delivery, both in process and through a live Redis server.
 * The tests share one static JedisPool, which is closed after all of them have run. The
 * Redis-backed tests build a fresh RedisFactory on that pool for each use. The await helper polls
 * a condition and returns quietly on timeout, so the assertion after it is what reports a failure.
 * Random UUID keys keep runs from seeing each other's Redis data.
 */
package com.vellelia.distro.tech.yigosupport.extension.coordinate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellelia.distro.tech.commons.basis.coordinate.SemaphoreEventBus;
import com.vellelia.distro.tech.commons.basis.coordinate.struct.LeaderStatusConfig;
import com.vellelia.distro.tech.commons.basis.coordinate.struct.Semaphore;
import com.vellelia.distro.tech.commons.basis.coordinate.struct.ThrottleConfig;
import com.vellelia.distro.tech.commons.basis.instance.ProcessInstanceUtil;
import com.vellelia.distro.tech.yigosupport.extension.coordinate.impl.RedisLeaderStatusDetector;
import com.vellelia.distro.tech.yigosupport.extension.coordinate.impl.RedisSemaphoreChannel;
import com.vellelia.distro.tech.yigosupport.extension.coordinate.intf.RedisFactory;
import com.vellelia.yes.mid.redis.RedisSimpleConnection;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Leader election and the semaphore bus, locally and against Redis on 127.0.0.1:6379.
 */
class CoordinationTest {

	/**
	 * Shared by every Redis-backed test, so all detectors and channels draw connections from one
	 * pool.
	 */
	private static final JedisPool POOL = new JedisPool("127.0.0.1", 6379);

	@AfterAll
	static void closePool() {
		POOL.close();
	}

	/**
	 * Each call wraps the shared pool in a new RedisSimpleConnection and factory.
	 */
	private static RedisFactory redis() throws Exception {
		return RedisFactory.from(new RedisSimpleConnection(POOL));
	}

	/**
	 * Polls up to 100 times at 50 ms intervals, about 5 seconds in all, and never throws on
	 * timeout.
	 */
	private static void await(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
	}

	@Test
	void withoutRedisCacheEveryRegisteredTagIsLed() {
		LeaderStatusDetectors.register("local-tag", new LeaderStatusConfig());
		assertTrue(LeaderStatusDetectors.isLeader("local-tag"));
		assertFalse(LeaderStatusDetectors.isLeader("other-tag"));
	}

	@Test
	void redisLeaderHoldsTheKeyUnlessAnotherInstanceDoes() throws Exception {
		String free = "foundation-leader-" + UUID.randomUUID();
		// The taken key is written first, with a foreign value and a 30 second expiry, so another
		// instance appears to hold that lead.
		String taken = "foundation-leader-" + UUID.randomUUID();
		try (Jedis jedis = POOL.getResource()) {
			jedis.setex(taken, 30, "another-instance");
			RedisLeaderStatusDetector detector = new RedisLeaderStatusDetector(redis());
			LeaderStatusConfig config = new LeaderStatusConfig();
			config.setHeartbeatSecond(4);
			detector.register(free, config);
			detector.register(taken, config);
			// The claim is made asynchronously after register, so the check must wait for it.
			await(() -> detector.isLeader(free));
			assertTrue(detector.isLeader(free));
			// Winning stores this process's instance id as the key's value and gives the key an
			// expiry.
			assertEquals(ProcessInstanceUtil.getInstanceId(), jedis.get(free));
			assertTrue(jedis.ttl(free) > 0);
			assertFalse(detector.isLeader(taken));
			// The detector must leave a key held by someone else untouched.
			assertEquals("another-instance", jedis.get(taken));
			// If an assertion fails before this line, the keys are not deleted; both carry
			// expiries, so they still lapse.
			jedis.del(free, taken);
		}
	}

	@Test
	void localBusDeliversAndThrottlesSemaphores() throws Exception {
		SemaphoreEventBus bus = SemaphoreEventBus.getINSTANCE();
		List<Semaphore> got = new CopyOnWriteArrayList<>();
		ThrottleConfig throttle = new ThrottleConfig();
		throttle.setStep(Duration.ofMillis(300));
		throttle.setMaxCount(100);
		throttle.setMaxStep(Duration.ofSeconds(30));
		throttle.setExecutor(Executors.newSingleThreadScheduledExecutor());
		bus.registerSender("local-key", null);
		bus.registerReceiver("local-key", got::add, throttle);
		bus.postSend("local-key");
		bus.postSend("local-key");
		Semaphore last = new Semaphore("local-key");
		bus.postSend(last);
		// This key has no receiver, and the counts below show nothing from it reaches the list.
		bus.postSend("not-registered");
		// the first passes at once; the next two within the step collapse into the last one
		assertEquals(1, got.size());
		// The collapsed semaphore is delivered after the 300 ms step, well inside await's limit of
		// about 5 seconds.
		await(() -> got.size() == 2);
		assertEquals(2, got.size());
		assertEquals(last, got.get(1));
	}

	@Test
	void redisChannelCarriesSemaphoresBetweenBuses() throws Exception {
		RedisFactory factory = redis();
		// Two separate buses, each with its own Redis channel, so a semaphore can reach the
		// receiver only through Redis.
		SemaphoreEventBus sender = new SemaphoreEventBus(bus -> new RedisSemaphoreChannel(bus, factory));
		SemaphoreEventBus receiver = new SemaphoreEventBus(bus -> new RedisSemaphoreChannel(bus, factory));
		String key = "redis-key-" + UUID.randomUUID();
		List<Semaphore> got = new CopyOnWriteArrayList<>();
		sender.registerSender(key, null);
		// The receiver is registered with no throttle.
		receiver.registerReceiver(key, got::add, null);
		Semaphore sent = new Semaphore(key);
		// the subscriptions start on their own threads: send until one arrives
		for (int i = 0; i < 50 && got.isEmpty(); i++) {
			sender.postSend(sent);
			Thread.sleep(100);
		}
		assertEquals(key, got.get(0).key);
		// Matching time as well as key shows that the sent semaphore itself arrived, not a newly
		// made one.
		assertEquals(sent.time, got.get(0).time);
	}
}
