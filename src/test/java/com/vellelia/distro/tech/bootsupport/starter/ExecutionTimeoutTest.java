package com.vellelia.distro.tech.bootsupport.starter;

import static com.vellelia.app.AppTestSupport.loginAdmin;
import static com.vellelia.app.AppTestSupport.servlet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellelia.app.AbstractAppTest;

import java.sql.Connection;
import java.sql.Statement;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;

/**
 * Execution-timeout control (yigoee.tech.bootsupport.execution-control in the test
 * application.yml: services "LoadFormData/timeout-test/**" may run 1000 ms). A service whose SQL
 * waits past that limit is stopped with ExecTimeoutException.
 */
class ExecutionTimeoutTest extends AbstractAppTest {

	@Autowired
	private DataSource dataSource;

	@Test
	void serviceRunningPastItsLimitIsStopped() throws Exception {
		String clientID = loginAdmin(rest);
		ResponseEntity<String> resp;
		try (Connection conn = dataSource.getConnection(); Statement st = conn.createStatement()) {
			st.execute("LOCK TABLES DEMO_Order WRITE");
			// a call that is not stopped would wait on the lock: it is given 10 s, then the lock goes
			CompletableFuture<ResponseEntity<String>> call = CompletableFuture.supplyAsync(() -> servlet(rest,
					"service", "LoadFormData", "cmd", "timeout-test", "clientID", clientID, "formKey", "DemoOrder", "oid", "1"));
			try {
				resp = call.get(10, TimeUnit.SECONDS);
			} finally {
				st.execute("UNLOCK TABLES");
			}
		}
		assertEquals(500, resp.getStatusCodeValue());
		assertTrue(resp.getBody().contains("stop execution due to timeout"), resp.getBody());

		// without the lock the same service runs within its limit
		ResponseEntity<String> ok = servlet(rest, "service", "LoadFormData", "cmd", "timeout-test", "clientID", clientID,
				"formKey", "DemoOrder", "oid", "1");
		assertEquals(200, ok.getStatusCodeValue(), ok.getBody());
	}
}
