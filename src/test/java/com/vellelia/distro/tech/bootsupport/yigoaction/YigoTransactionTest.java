package com.vellelia.distro.tech.bootsupport.yigoaction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vellelia.app.AbstractAppTest;
import com.vellelia.app.AppTestSupport;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * @YigoTransaction gives each call one Yigo context, committed when the call succeeds and
 * rolled back when it fails (the compose action runs its members in the one context it opens).
 */
class YigoTransactionTest extends AbstractAppTest {

	@Autowired
	private JdbcTemplate jdbc;

	private ResponseEntity<String> call(String actionId, String json) {
		return AppTestSupport.post(rest, "/basesvc/action/" + actionId, MediaType.APPLICATION_JSON, json);
	}

	@Test
	void commitsOnSuccessAndRollsBackOnError() {
		String customer = "TX-" + UUID.randomUUID();
		assertEquals(200, call("demo.deesave", "{\"Code\":\"TX1\",\"Customer\":\"" + customer + "\",\"Amount\":1}").getStatusCodeValue());
		String params = "{\"params\":{\"customer\":\"" + customer + "\",\"amount\":5}}";

		assertEquals(200, call("demo.execute", params).getStatusCodeValue());
		assertEquals(6, amount(customer));

		// test.update-then-fail: demo.execute, then an action that does not exist
		assertEquals(500, call("test.update-then-fail", params).getStatusCodeValue());
		assertEquals(6, amount(customer));
	}

	private int amount(String customer) {
		return jdbc.queryForObject("select Amount from DEMO_Order where Customer = ?", Integer.class, customer);
	}
}
