package com.vellelia.distro.tech.bizlock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellelia.app.AbstractAppTest;
import com.vellelia.distro.tech.bizlock.api.IBizLock;
import com.vellelia.distro.tech.bizlock.api.TagDataOption;
import com.vellelia.distro.tech.bizlock.api.cfg.ConfigTools;
import com.vellelia.distro.tech.bizlock.api.exception.BizLockProcessException;
import com.vellelia.distro.tech.bizlock.api.struct.LockData;
import com.vellelia.distro.tech.bizlock.api.struct.LockOption;
import com.vellelia.distro.tech.bizlock.api.struct.TagsCondition;
import com.vellelia.distro.tech.bizlock.http.impl.BizLockHttpClient;
import com.vellelia.distro.tech.bizlock.memory.core.LockCore;
import com.vellelia.distro.tech.bizlock.simple.BizLockSimpleClient;
import com.vellelia.distro.tech.bizlock.socket.client.exception.BizLockRemoteException;
import com.vellelia.distro.tech.bizlock.socket.client.util.ClientTool;
import com.vellelia.distro.tech.bizlock.socket.impl.BizLockSocketClient;
import com.vellelia.distro.tech.bizlock.starter.RegisterBizLockConfiguration;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.context.ConfigurationPropertiesAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

import stubs.bizlock.BizLockServer;

/**
 * The six IBizLock operations through the bean of each lock type: simple from the program's start,
 * http and socket from the bizlock starter configuration (its own small context) against the lock
 * server stand-in.
 */
public class BizLockClientsTest extends AbstractAppTest {

	/**
	 * The starter passes these fixed ports to the clients as distro.bizlock.remote.cfg.port.
	 */
	private static final int HTTP_PORT = 18288;
	private static final int SOCKET_PORT = 18298;

	private static BizLockServer server;

	@Autowired
	private IBizLock bizLock;

	/**
	 * One server for all tests of the class, stopped after the last one.
	 */
	@BeforeAll
	static void startServer() throws Exception {
		server = BizLockServer.start(HTTP_PORT, SOCKET_PORT);
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	/** Lock type of the stand-in's starter context with host/port from distro.bizlock.remote.cfg. */
	private static ApplicationContextRunner starter(String lockType, int port) {
		// The context holds only the starter configuration and property binding, so the lockType
		// value decides which IBizLock bean it offers.
		return new ApplicationContextRunner().withUserConfiguration(RegisterBizLockConfiguration.class)
				.withConfiguration(AutoConfigurations.of(ConfigurationPropertiesAutoConfiguration.class))
				.withPropertyValues("distro.bizlock.lockType=" + lockType, "distro.bizlock.remote.cfg.host=localhost",
						"distro.bizlock.remote.cfg.port=" + port);
	}

	private static final LockOption OPTION = LockOption.build().appendTagOption(TagDataOption.build("bill", "", true, true, false))
			.appendTagOption(TagDataOption.build("user", "", false, true, true));

	/**
	 * Returns the locks whose tag 0 equals the given bill, as the core holds them.
	 */
	private static List<LockData> held(String bill) throws BizLockProcessException {
		return LockCore.queryByTags(new TagsCondition().put(0, bill).getTags());
	}

	/**
	 * acquire, renew, queryByTags, release, forceRelease, releaseByTags; tags [bill, user], bill is
	 * the key and user the re-entrant mark. Returns the client's answer of queryByTags.
	 */
	private static List<LockData> sixOperations(IBizLock lock, String type) throws Exception {
		// Prefixing each bill with the client type keeps the three clients' locks apart in the
		// shared core.
		String[] mine = { type + "-B1", "u1" };
		lock.acquire(type, mine, 60000, OPTION, "info");
		lock.renew(type, mine, 120000, OPTION);
		// The first acquire gave 60000 ms, so an outTime more than 90 s ahead proves that the
		// renew to 120000 ms took effect.
		assertTrue(held(type + "-B1").get(0).getOutTime() > System.currentTimeMillis() + 90000);
		// The query runs before the release, so it finds the lock that carries "info".
		List<LockData> found = lock.queryByTags(new TagsCondition().put(0, type + "-B1"));
		lock.release(type, mine, OPTION);
		assertEquals(List.of(), held(type + "-B1"));

		lock.acquire(type, mine, 60000, OPTION);
		// The force release frees the bill even though its user tag is not the holder's.
		lock.forceRelease(type, new String[] { type + "-B1", "someone-else" }, OPTION);
		assertEquals(List.of(), held(type + "-B1"));

		// Two bills are held by the same user, so releasing by that user alone must free both.
		lock.acquire(type, new String[] { type + "-B2", type + "-u9" }, 60000, OPTION);
		lock.acquire(type, new String[] { type + "-B3", type + "-u9" }, 60000, OPTION);
		// empty group at position 0: any bill
		lock.releaseByTags(new TagsCondition().put(1, type + "-u9"));
		assertEquals(List.of(), held(type + "-B2"));
		assertEquals(List.of(), held(type + "-B3"));
		return found;
	}

	@Test
	void simpleBeanOfTheProgram() throws Exception {
		assertInstanceOf(BizLockSimpleClient.class, bizLock);
		List<LockData> found = sixOperations(bizLock, "simple");
		assertEquals("info", found.get(0).getAdditionInfo()[0]);
	}

	@Test
	void httpClientAgainstLockServer() {
		starter("http", HTTP_PORT).run(ctx -> {
			IBizLock lock = ctx.getBean(IBizLock.class);
			assertInstanceOf(BizLockHttpClient.class, lock);
			assertEquals(HTTP_PORT, ConfigTools.getConfig().getPort());
			List<LockData> found = sixOperations(lock, "http");
			// The re-entrant pool counts u1 once: the renew did not add to the count.
			assertEquals(1, found.get(0).getReentrantPool().get("u1"));
			lock.acquire("http", new String[] { "http-B4", "u1" }, 60000, OPTION);
			// Over http, a second user on a held bill is refused with BizLockProcessException.
			assertThrows(BizLockProcessException.class, () -> lock.acquire("http", new String[] { "http-B4", "u2" }, 60000, OPTION));
		});
	}

	@Test
	void socketClientAgainstLockServer() {
		starter("socket", SOCKET_PORT).run(ctx -> {
			IBizLock lock = ctx.getBean(IBizLock.class);
			assertInstanceOf(BizLockSocketClient.class, lock);
			sixOperations(lock, "socket");
			lock.acquire("socket", new String[] { "socket-B4", "u1" }, 60000, OPTION);
			BizLockRemoteException e = assertThrows(BizLockRemoteException.class,
					() -> lock.acquire("socket", new String[] { "socket-B4", "u2" }, 60000, OPTION));
			// Over the socket, the refusal is a BizLockRemoteException whose message names the
			// lock type and the bill joined by ";".
			assertTrue(e.getMessage().contains("socket;socket-B4"), e.getMessage());
			// the connection is gone: the write fails and the call returns at once
			ClientTool.getChannel().close().sync();
			// The preemptive 10 s limit turns a call that would wait forever into a failure
			// instead of a stuck test.
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(BizLockRemoteException.class,
					() -> lock.release("socket", new String[] { "socket-B4", "u1" }, OPTION)));
		});
	}
}
