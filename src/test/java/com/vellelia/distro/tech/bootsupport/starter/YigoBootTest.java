/*
 * Runs HTTP requests against the booted program on its real port and checks each route family. The
 * routes covered are the runtime info endpoint, the page shells and login redirect, /servlet
 * formula calls with gzip, trace IDs taken from a request header, and the read-only database
 * check. Two tests change state that the whole application sees: one marks the instance
 * unavailable and one replaces the global ServerSetting. Both undo the change in a finally block
 * so other tests still find the instance READY.
 */
package com.vellelia.distro.tech.bootsupport.starter;

import static com.vellelia.app.AppTestSupport.loginAdmin;
import static com.vellelia.app.AppTestSupport.servlet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.vellelia.app.AbstractAppTest;
import com.vellelia.distro.tech.bootsupport.starter.configurer.ReadOnlyWatchConfigurer;
import com.vellelia.distro.tech.bootsupport.starter.readonly.impl.MySQLDBWatcher;
import com.vellelia.distro.tech.bootsupport.starter.runtime.YigoInstanceManager;
import com.vellelia.distro.tech.bootsupport.starter.runtime.model.InstanceStatus;
import com.vellelia.distro.tech.yigosupport.extension.system.SystemInfoService;
import com.vellelia.yes.mid.base.ServerSetting;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.zip.GZIPInputStream;

import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * The program boots on the platform stand-in, reaches READY and serves its pages, the
 * /servlet services and the boot layer's filters.
 */
class YigoBootTest extends AbstractAppTest {

	/**
	 * Needed to build the raw URL for the gzip check and to compare against the port the runtime
	 * info reports.
	 */
	@Value("${server.port}")
	private int port;

	@Autowired
	private YigoInstanceManager yigoInstanceManager;

	@Autowired
	private ReadOnlyWatchConfigurer readOnlyWatch;

	@Autowired
	private SystemInfoService systemInfoService;

	@Autowired
	private DataSource dataSource;

	@Test
	@SuppressWarnings("unchecked")
	void runtimeInfoShowsReady() {
		// The runtime info returns a nested map. Its status field is itself a map with its own
		// "status" entry.
		Map<String, Object> info = rest.getForObject("/app-server-info/runtime", Map.class);
		assertEquals("READY", ((Map<String, Object>) info.get("status")).get("status"));
		assertEquals(port, info.get("port"));
		assertTrue(((List<String>) info.get("ipList")).contains("127.0.0.1"));
		assertFalse(String.valueOf(info.get("yigoVersion")).isEmpty());
	}

	@Test
	void pageShellsAndLoginRedirect() {
		// The login page is served without any session.
		ResponseEntity<String> login = rest.getForEntity("/login.page", String.class);
		assertTrue(login.getBody().startsWith("<!doctype html>"), login.getBody());

		ResponseEntity<String> main = rest.getForEntity("/main_pure.page", String.class);
		// Without a clientID cookie, a protected page answers 302 to the login page.
		assertEquals(302, main.getStatusCodeValue());
		assertTrue(main.getHeaders().getLocation().toString().endsWith("/login.page"));

		HttpHeaders headers = new HttpHeaders();
		// The clientID returned by loginAdmin, sent as a cookie, is what lets the page shells
		// return 200.
		headers.add(HttpHeaders.COOKIE, "clientID=" + loginAdmin(rest));
		for (String page : new String[] { "/", "/main_pure.page" }) {
			ResponseEntity<String> shell = rest.exchange(page, HttpMethod.GET, new HttpEntity<>(headers), String.class);
			assertEquals(200, shell.getStatusCodeValue(), page);
			assertTrue(shell.getBody().startsWith("<!doctype html>"), page);
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void requestsWaitUntilReady() {
		// The unavailable reason is registered under a class key. The same key must be passed to
		// cleanUnavaliableEvent, or the instance would stay unavailable for later tests.
		yigoInstanceManager.markUnavaliableReason(YigoBootTest.class, "test-maintenance");
		try {
			// pages and Yigo servlets go to the waiting page (from /servlet/x too, not to /servlet/waitting.html)
			for (String path : new String[] { "/main_pure.page", "/servlet/x" }) {
				ResponseEntity<String> page = rest.getForEntity(path, String.class);
				assertEquals(302, page.getStatusCodeValue(), path);
				// Only the path of Location is compared, so the host and port of the redirect do
				// not matter.
				assertTrue(page.getHeaders().getLocation().getPath().equals("/waitting.html"), path);
			}
			assertEquals(200, rest.getForEntity("/waitting.html", String.class).getStatusCodeValue());
			// other routes answer a JSON error
			ResponseEntity<String> action = rest.postForEntity("/basesvc/action/demo.eval", "{}", String.class);
			assertEquals(500, action.getStatusCodeValue());
			JSONObject err = JSON.parseObject(action.getBody());
			// The error body is JSON with error_code "-1". Its error_info includes the reason text
			// registered above.
			assertEquals("-1", err.getString("error_code"));
			assertTrue(err.getString("error_info").contains("test-maintenance"));
			// the runtime info stays reachable and tells why
			Map<String, Object> status = (Map<String, Object>) rest.getForObject("/app-server-info/runtime", Map.class).get("status");
			assertEquals("UNAVALIABLE", status.get("status"));
		} finally {
			yigoInstanceManager.cleanUnavaliableEvent(YigoBootTest.class);
		}
		// Clearing the one registered event is enough for the status to return to READY.
		assertEquals(InstanceStatus.Status.READY, yigoInstanceManager.getInstanceStatus().getStatus());
	}

	@Test
	void servletRunsRegisteredFormulaAndGzips() throws Exception {
		String clientID = loginAdmin(rest);
		String formula = "yigo2ext_EncryptExp_Decrypt(yigo2ext_EncryptExp_Encrypt('abc'))";
		// The formula runs a registered encrypt/decrypt pair. The round trip gives back 'abc',
		// which comes out JSON-encoded as "abc".
		ResponseEntity<String> resp = servlet(rest, "service", "EvalFormula", "clientID", clientID, "formula", formula);
		assertEquals("\"abc\"", resp.getBody());

		// A raw connection lets the test send Accept-Encoding itself and read the compressed bytes
		// as they arrive.
		HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + "/servlet").openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Accept-Encoding", "gzip");
		// The formula holds parentheses and quotes, so it is URL-encoded before going into the
		// form body.
		conn.getOutputStream().write(("service=EvalFormula&clientID=" + clientID + "&formula="
				+ java.net.URLEncoder.encode(formula, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		assertEquals("gzip", conn.getHeaderField("Content-Encoding"));
		try (InputStream in = new GZIPInputStream(conn.getInputStream())) {
			assertEquals("\"abc\"", IOUtils.toString(in, StandardCharsets.UTF_8));
		}
	}

	@Test
	void traceIdIsTakenFromHeader() throws Exception {
		// The connection that takes the table lock must stay open until the UNLOCK below, since
		// the lock belongs to this session.
		try (Connection conn = dataSource.getConnection(); Statement st = conn.createStatement()) {
			// a held table lock keeps the request running while the running requests are read
			st.execute("LOCK TABLES DEMO_Order WRITE");
			CompletableFuture<ResponseEntity<String>> call;
			try {
				HttpHeaders headers = new HttpHeaders();
				// The running-requests list is expected to show exactly this value as the
				// request's TraceID.
				headers.add("x-b3-traceid", "trace-from-test");
				headers.add(HttpHeaders.CONTENT_TYPE, "application/json");
				// The request is sent asynchronously so this thread can poll the running requests
				// while the action waits on the table lock.
				call = CompletableFuture.supplyAsync(() -> rest.postForEntity("/basesvc/action/demo.query",
						new HttpEntity<>("{\"params\":{\"customer\":\"nobody\"}}", headers), String.class));
				boolean seen = false;
				// Polls up to 100 times at 100 ms, about 10 s, and stops once a running request
				// shows the header's trace ID.
				for (int i = 0; i < 100 && !seen; i++) {
					seen = systemInfoService.getRequests().stream().anyMatch(r -> r.contains("TraceID: trace-from-test"));
					Thread.sleep(100);
				}
				assertTrue(seen, String.valueOf(systemInfoService.getRequests()));
			} finally {
				// Unlocking in finally lets the blocked request finish even if the poll fails.
				// Only then is its 200 status awaited.
				st.execute("UNLOCK TABLES");
			}
			assertEquals(200, call.get().getStatusCodeValue());
		}
	}

	@Test
	void readOnlyFollowerCheckRunsAgainstDatabase() {
		// The current global setting is kept so the finally block can restore it for other tests.
		ServerSetting setting = ServerSetting.getInstance();
		Properties readOnly = new Properties();
		readOnly.setProperty("ReadOnly", "true");
		// ReadOnly=true in a fresh ServerSetting is what makes the watch task run its read-only
		// check.
		ServerSetting.setInstance(new ServerSetting(readOnly));
		try {
			// Runs one check synchronously, so the status can be read right after.
			readOnlyWatch.task();
			// this MariaDB is no replica: "show slave status" has no row, so the check fails
			InstanceStatus status = yigoInstanceManager.getInstanceStatus();
			assertEquals(InstanceStatus.Status.UNAVALIABLE, status.getStatus());
			// The expected message text is compared only as a prefix.
			assertTrue(status.getMessage().startsWith("只读数据库健康检查失败"), status.getMessage());
		} finally {
			ServerSetting.setInstance(setting);
			// The failed check registers its unavailable event under MySQLDBWatcher.class, so that
			// key is cleared here.
			yigoInstanceManager.cleanUnavaliableEvent(MySQLDBWatcher.class);
		}
	}

	@Test
	void extendJsWrapsProviderScripts() {
		// The response must contain the provider's script wrapped in a function, and its content
		// type must start with application/x-javascript.
		ResponseEntity<String> js = rest.getForEntity("/project/extend.js", String.class);
		assertEquals(200, js.getStatusCodeValue());
		assertTrue(js.getBody().contains("(function(){\nwindow.testExtendHello = 'hello';"), js.getBody());
		assertTrue(js.getHeaders().getContentType().toString().startsWith("application/x-javascript"));
	}
}
