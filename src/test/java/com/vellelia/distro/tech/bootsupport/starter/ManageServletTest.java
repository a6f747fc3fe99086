/*
 * Drives the platform restart endpoints over HTTP and reads the outcome from the instance manager
 * bean. Reset is expected to leave the instance WAITING by the time its response returns. Reload
 * finishes later, so the test polls until READY and then checks that a /servlet formula call works
 * again.
 */
package com.vellelia.distro.tech.bootsupport.starter;

import static com.vellelia.app.AppTestSupport.loginAdmin;
import static com.vellelia.app.AppTestSupport.servlet;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vellelia.app.AbstractAppTest;
import com.vellelia.distro.tech.bootsupport.starter.runtime.YigoInstanceManager;
import com.vellelia.distro.tech.bootsupport.starter.runtime.model.InstanceStatus;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * /manage/reset and /manage/reload (ManageServlet4SpringBoot). Runs after every other test
 * class (junit-platform.properties orders classes by @Order), as it restarts the platform.
 */
@Order(Integer.MAX_VALUE)
class ManageServletTest extends AbstractAppTest {

	/**
	 * The test reads the instance status from this bean rather than from the HTTP responses, which
	 * only give the status code.
	 */
	@Autowired
	private YigoInstanceManager yigoInstanceManager;

	@Test
	void resetThenReloadBringsTheInstanceBack() throws Exception {
		assertEquals(200, rest.postForEntity("/manage/reset", null, String.class).getStatusCodeValue());
		assertEquals(InstanceStatus.Status.WAITING, yigoInstanceManager.getInstanceStatus().getStatus());

		assertEquals(200, rest.postForEntity("/manage/reload", null, String.class).getStatusCodeValue());
		// Polls at most 300 times with 100 ms sleeps, about 30 s, and stops early once READY. If
		// the limit is reached, the assertion below fails.
		for (int i = 0; i < 300 && InstanceStatus.Status.READY != yigoInstanceManager.getInstanceStatus().getStatus(); i++) {
			Thread.sleep(100);
		}
		assertEquals(InstanceStatus.Status.READY, yigoInstanceManager.getInstanceStatus().getStatus());
		// the restarted platform serves again
		assertEquals("\"abc\"", servlet(rest, "service", "EvalFormula", "clientID", loginAdmin(rest), "formula",
				"yigo2ext_EncryptExp_Decrypt(yigo2ext_EncryptExp_Encrypt('abc'))").getBody());
	}
}
