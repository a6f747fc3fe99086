/*
 * Posts JSON to /basesvc/action/{actionId} and checks the results against the database and the
 * returned JSON. saveOrder stores an order with one detail row through demo.deesave, and the other
 * tests build on the orders it creates. The field customer is random per test instance, so queries
 * filtered by it count only rows saved in that test.
 */
package com.vellelia.distro.tech.bootsupport.yigobasesvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.vellelia.app.AbstractAppTest;
import com.vellelia.app.AppTestSupport;

import java.time.Instant;
import java.util.Date;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * ANY /basesvc/action/{actionId} runs the action YAMLs of classpath:/actions/demo, one per
 * action type, against MariaDB.
 */
class BaseSvcActionTest extends AbstractAppTest {

	/**
	 * Used to read the database directly, bypassing the actions.
	 */
	@Autowired
	private JdbcTemplate jdbc;

	/** A customer of this run only, so rows of earlier runs do not count. */
	private final String customer = "T-" + UUID.randomUUID();

	/**
	 * Returns the raw response so callers can check error statuses and bodies.
	 */
	private ResponseEntity<String> call(String actionId, String json) {
		return AppTestSupport.post(rest, "/basesvc/action/" + actionId, MediaType.APPLICATION_JSON, json);
	}

	/**
	 * Fails unless the status is 200, then parses the body. The result may be a JSONObject, a
	 * JSONArray or a plain number, depending on the action.
	 */
	private Object action(String actionId, String json) {
		ResponseEntity<String> resp = call(actionId, json);
		assertEquals(200, resp.getStatusCodeValue(), resp.getBody());
		return JSON.parse(resp.getBody());
	}

	/**
	 * The date carries a +0800 offset, and the detail row has Qty 3. The returned OID is the key
	 * that the load action and the SQL checks use.
	 */
	private long saveOrder(String code, int amount) {
		JSONObject saved = (JSONObject) action("demo.deesave", "{\"Code\":\"" + code + "\",\"Customer\":\"" + customer
				+ "\",\"Amount\":" + amount + ",\"OrderDate\":\"2024-01-31T10:20:30.000+0800\","
				+ "\"DEMO_OrderDtl\":[{\"Item\":\"bolt\",\"Qty\":3}]}");
		assertEquals(code, saved.getString("Code"));
		return saved.getLongValue("OID");
	}

	@Test
	void deesaveFixesDatesAndLoadReadsTheDocument() {
		long oid = saveOrder("D1", 5);
		Date orderDate = jdbc.queryForObject("select OrderDate from DEMO_Order where OID = ?", Date.class, oid);
		// 10:20:30 at +08:00 is 02:20:30 UTC. The stored value must equal that instant, so the
		// offset was applied on save.
		assertEquals(Instant.parse("2024-01-31T02:20:30Z").toEpochMilli(), orderDate.getTime());

		JSONObject doc = (JSONObject) action("demo.load", "{\"OID\":" + oid + "}");
		assertEquals(oid, doc.getLongValue("OID"));
		assertEquals(customer, doc.getJSONArray("DEMO_Order").getJSONObject(0).getString("Customer"));
		assertEquals(3, doc.getJSONArray("DEMO_OrderDtl").getJSONObject(0).getIntValue("Qty"));
	}

	@Test
	void queryExecuteAndPage() {
		saveOrder("Q1", 1);
		saveOrder("Q2", 2);
		saveOrder("Q3", 3);
		// The params object is left open so each call can close it with "}" or append paging
		// fields first.
		String params = "{\"params\":{\"customer\":\"" + customer + "\",\"amount\":10}";

		// Each of the three orders of this customer is updated, so the count is 3.
		assertEquals(3, action("demo.execute", params + "}"));

		JSONArray rows = (JSONArray) action("demo.query", params + "}");
		assertEquals(3, rows.size());
		assertEquals("Q1", rows.getJSONObject(0).getString("Code"));
		// Q1 was saved with Amount 1; after the update with amount 10 it reads 11.
		assertEquals(11, rows.getJSONObject(0).getIntValue("Amount"));

		// Three rows with a page size of 2 leave one row at pageNo 1, namely Q3, so paging starts
		// at 0. Rows here carry the column key CODE, not Code.
		JSONObject page = (JSONObject) action("demo.query-page", params + ",\"pageNo\":1,\"pageSize\":2}");
		assertEquals(3, page.getIntValue("totalRecords"));
		assertEquals(1, page.getIntValue("pageNo"));
		JSONArray pageRows = page.getJSONArray("data");
		assertEquals(1, pageRows.size());
		assertEquals("Q3", pageRows.getJSONObject(0).getString("CODE"));
	}

	@Test
	void metaDescribesTheForm() {
		// The meta action needs no request body.
		JSONObject meta = (JSONObject) action("demo.meta", "");
		assertTrue(meta.toJSONString().contains("DEMO_OrderDtl"), meta.toJSONString());
		assertTrue(meta.toJSONString().contains("OrderDate"), meta.toJSONString());
	}

	@Test
	void evalAndComposeUseTheRequestParams() {
		// The eval action returns the name parameter as the raw body, not JSON.
		assertEquals("x1", call("demo.eval", "{\"params\":{\"name\":\"x1\"}}").getBody());

		saveOrder("C1", 7);
		JSONObject composed = (JSONObject) action("demo.compose",
				"{\"params\":{\"name\":\"x2\",\"customer\":\"" + customer + "\"}}");
		assertEquals("x2", composed.getString("name"));
		assertEquals("C1", composed.getJSONArray("orders").getJSONObject(0).getString("Code"));
	}

	@Test
	void unknownActionGivesTheFrameworksError() {
		ResponseEntity<String> resp = call("demo.no-such-action", "{}");
		assertEquals(500, resp.getStatusCodeValue());
		assertTrue(resp.getBody().contains("找不到 Action 'demo.no-such-action' 对应的定义文件"), resp.getBody());

		// An action that is defined but has no type fails with a different message from an unknown
		// one.
		ResponseEntity<String> untyped = call("test.no-type", "{}");
		assertEquals(500, untyped.getStatusCodeValue());
		assertTrue(untyped.getBody().contains("无法获取 Action 'test.no-type' 的类型"), untyped.getBody());
	}

	@Test
	void actionIdAndDataParameterForms() {
		// dots around and doubled in the id are dropped; without a body the data comes from parameter "data"
		ResponseEntity<String> resp = rest.getForEntity("/basesvc/action/.demo..eval.?data={data}", String.class,
				"{\"params\":{\"name\":\"from-param\"}}");
		assertEquals("from-param", resp.getBody());
	}
}
