package com.vellelia.distro.prod.yigobasis.datalog;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.vellelia.app.AppTestSupport;

import java.util.function.Supplier;

import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;

/**
 * What the log tests share: the test bill LogTestBill saved through /servlet, and waiting for what
 * the logs write on their pools.
 */
public class LogTestBills {

	/**
	 * A new bill with one detail row per item (Qty 1, 2, ...).
	 */
	public static JSONObject newBill(String no, String name, Long salesman, String... items) {
		JSONObject head = new JSONObject().fluentPut("NO", no).fluentPut("Name", name).fluentPut("Salesman", salesman)
				.fluentPut("Status", 1).fluentPut("Modifier", "m1");
		JSONArray details = new JSONArray();
		for (int i = 0; i < items.length; i++) {
			details.add(new JSONObject().fluentPut("values",
					new JSONObject().fluentPut("Item", items[i]).fluentPut("Qty", i + 1)));
		}
		JSONObject tables = new JSONObject().fluentPut("LT_Bill",
				new JSONArray().fluentAdd(new JSONObject().fluentPut("values", head))).fluentPut("LT_BillDtl", details);
		return new JSONObject().fluentPut("dataObjectKey", "LogTestBill").fluentPut("isNew", true).fluentPut("tables",
				tables);
	}

	/**
	 * Saves through SaveFormData and returns the saved document.
	 */
	public static JSONObject save(TestRestTemplate rest, String clientID, String formKey, JSONObject doc,
			String headinfos) {
		ResponseEntity<String> resp = AppTestSupport.servlet(rest, "service", "SaveFormData", "cmd", "Save", "formKey",
				formKey, "document", doc.toJSONString(), "clientID", clientID, "headinfos", headinfos);
		if (!resp.getStatusCode().is2xxSuccessful()) {
			throw new IllegalStateException(resp.getBody());
		}
		return JSONObject.parseObject(resp.getBody());
	}

	/**
	 * The values of row i of a table of a document.
	 */
	public static JSONObject values(JSONObject doc, String table, int i) {
		return doc.getJSONObject("tables").getJSONArray(table).getJSONObject(i).getJSONObject("values");
	}

	/**
	 * The supplier's first non-null, non-false answer within 10 seconds.
	 */
	public static <T> T await(Supplier<T> supplier) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			T result = supplier.get();
			if (null != result && !Boolean.FALSE.equals(result)) {
				return result;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("not written within 10 s");
	}
}
