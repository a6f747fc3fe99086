/*
 * Posts plain-text bodies to the /basesvc session and DEE gateway routes. The session routes take
 * the password or clientID as the body and return the clientID as the body. The DEE test writes
 * one order through the import gateway and then again through the save gateway, matching it by
 * Code. It then checks the database for the updated amount and the number of detail rows.
 */
package com.vellelia.distro.tech.bootsupport.yigobasesvc;

import static com.vellelia.app.AppTestSupport.servlet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.vellelia.app.AbstractAppTest;
import com.vellelia.app.AppTestSupport;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The session routes and the DEE gateways of /basesvc.
 */
class BaseSvcSessionAndDeeTest extends AbstractAppTest {

	@Autowired
	private JdbcTemplate jdbc;

	/**
	 * Sends the body as text/plain. Each route here reads a password, a clientID or a JSON string
	 * from it.
	 */
	private ResponseEntity<String> post(String path, String body) {
		return AppTestSupport.post(rest, path, MediaType.TEXT_PLAIN, body);
	}

	@Test
	void loginUserinfoLogout() {
		// An empty body is the password. The returned clientID starts with "web-".
		String clientID = post("/basesvc/session/login/web/admin", "").getBody();
		assertTrue(clientID.startsWith("web-"), clientID);

		// The clientID is the body, and userinfo echoes it as clientId.
		JSONObject info = JSON.parseObject(post("/basesvc/session/userinfo", clientID).getBody());
		assertEquals(clientID, info.getString("clientId"));
		assertEquals("管理员", info.getString("caption"));
		assertTrue(info.getBooleanValue("valid"));

		// Logout returns the clientID. Afterwards, a /servlet call using it fails with 500.
		assertEquals(clientID, post("/basesvc/session/logout", clientID).getBody());
		ResponseEntity<String> after = servlet(rest, "service", "EvalFormula", "clientID", clientID, "formula", "GetPara('x')");
		assertEquals(500, after.getStatusCodeValue());
	}

	@Test
	void appLoginAndWrongPassword() {
		String clientID = post("/basesvc/session/login-app/app/admin", "").getBody();
		assertTrue(JSON.parseObject(post("/basesvc/session/userinfo", clientID).getBody()).getBooleanValue("valid"));

		// A wrong password in the body gives 500.
		assertEquals(500, post("/basesvc/session/login/web/admin", "wrong-password").getStatusCodeValue());
	}

	@Test
	void deeImportThenSaveGateway() {
		String clientID = AppTestSupport.loginAdmin(rest);
		// The code is random, so the Code match below finds only this run's order.
		String code = "G-" + UUID.randomUUID().toString().substring(0, 8);
		// The %d slot takes the amount. The id-fields entry names Code as the match field, and
		// return-fields names what each result returns.
		String record = "{\"mule.adapter.formkey\":\"DemoOrder\",\"mule.adapter.id-fields\":\"Code\","
				+ "\"mule.adapter.return-fields\":\"OID,Code\",\"mule.adapter.auto-delete-unknown-detail\":\"*\",\"Code\":\"" + code + "\",\"Customer\":\"gateway\",\"Amount\":%d,"
				+ "\"DEMO_OrderDtl\":[{\"Item\":\"nut\",\"Qty\":4}]}";

		// Import takes an array of records and returns one result per record, here carrying OID
		// and Code.
		JSONArray imported = JSON.parseArray(post("/basesvc/dee-import-gateway/" + clientID, "[" + String.format(record, 1) + "]").getBody());
		long oid = imported.getJSONObject(0).getLongValue("OID");
		assertEquals(code, imported.getJSONObject(0).getString("Code"));

		// Saving the same Code with amount 9 gives back the imported OID, so the order is updated
		// rather than created.
		JSONArray saved = JSON.parseArray(post("/basesvc/dee-save-gateway/" + clientID, String.format(record, 9)).getBody());
		assertEquals(oid, saved.getJSONObject(0).getLongValue("OID"));
		assertEquals(9, jdbc.queryForObject("select Amount from DEMO_Order where Code = ?", Integer.class, code));
		// Both writes carry one detail row, and the test expects one row afterwards, not two.
		assertEquals(1, jdbc.queryForObject("select count(*) from DEMO_OrderDtl where SOID = ?", Integer.class, oid));
	}
}
