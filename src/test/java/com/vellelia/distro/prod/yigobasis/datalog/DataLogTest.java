/*
 * Checks the data-modification log that the program writes when a bill is saved or deleted through
 * /servlet. It reads back the heads (one per operation), the detail rows (one per changed field),
 * and the absence of any log for an ignored form. It also drives DataLogPreparer directly to see
 * which rows it keeps. Logs are written on a pool, so the tests poll DataLogDBIOProxy through
 * LogTestBills.await instead of reading at once.
 */
package com.vellelia.distro.prod.yigobasis.datalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.vellelia.app.AbstractAppTest;
import com.vellelia.app.AppTestSupport;
import com.vellelia.distro.prod.yigobasis.datalog.api.proxy.DataLogDBIOProxy;
import com.vellelia.distro.prod.yigobasis.datalog.api.stuct.DataLogDetail;
import com.vellelia.distro.prod.yigobasis.datalog.api.stuct.DataLogHead;
import com.vellelia.distro.prod.yigobasis.datalog.impl.DataLogPreparer;
import com.vellelia.distro.prod.yigobasis.datalog.util.DataLogUtil;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.SessionUtils;
import com.vellelia.yigo.mid.document.LoadFormData;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Data-modification log (014/015): SaveData/DeleteData through /servlet, read back by
 * DataLogDBIOProxy.
 */
class DataLogTest extends AbstractAppTest {

	/**
	 * Joins the named columns of each row with "|", so a whole table can be compared with a list
	 * literal. For columns A and B holding "x" and "y", a row becomes "x|y".
	 */
	private static List<String> rows(DataTable dt, String... columns) {
		List<String> result = new ArrayList<>();
		for (int i = 0; i < dt.size(); i++) {
			StringBuilder row = new StringBuilder();
			for (String column : columns) {
				row.append(row.length() == 0 ? "" : "|").append(dt.getString(i, column));
			}
			result.add(row.toString());
		}
		return result;
	}

	/**
	 * Polls queryViewLog until it returns exactly count heads and then returns that table. A
	 * larger or smaller count keeps waiting until await fails after 10 s.
	 */
	private static DataTable awaitHeads(String oid, int count) throws InterruptedException {
		return LogTestBills.await(() -> {
			DataTable dt = DataLogDBIOProxy.getInstance().queryViewLog("LogTestBill", oid);
			return dt.size() == count ? dt : null;
		});
	}

	@Test
	void savingTwiceAndDeletingLogsTheChangedRowsAndFields() throws Exception {
		String cid = AppTestSupport.loginAdmin(rest);
		// Finds the admin operator's ID in the dict cache by its Code. It is later set as
		// Salesman, so the log's display value for it can be checked.
		long admin = SessionUtils.processWithContext(null, ctx -> ctx.getVE().getDictCache().locate("Operator", "Code",
				"admin", null, null, 7, null, null, 0).getID());
		// The first save creates a bill with two detail rows: x with Qty 1 and y with Qty 2.
		JSONObject doc = LogTestBills.save(rest, cid, "LogTestBill", LogTestBills.newBill("DL-1", "a", null, "x", "y"), "{}");
		String oid = doc.getString("oid");
		// each log is awaited before the next call: the pool may save two logs of one second out of order
		awaitHeads(oid, 1);
		// The second save changes Name from a to b and sets Salesman and Modifier. Modifier does
		// not appear among the expected details.
		LogTestBills.values(doc, "LT_Bill", 0).fluentPut("Name", "b").fluentPut("Salesman", admin).fluentPut("Modifier", "m2");
		// State 3 on detail row 1 (item y) sends that row as deleted, which shows up as its "删除"
		// details below.
		doc.getJSONObject("tables").getJSONArray("LT_BillDtl").getJSONObject(1).put("state", 3);
		// The appended row z carries no state and is logged as "新增".
		doc.getJSONObject("tables").getJSONArray("LT_BillDtl").add(new JSONObject().fluentPut("values",
				new JSONObject().fluentPut("Item", "z").fluentPut("Qty", 3)));
		LogTestBills.save(rest, cid, "LogTestBill", doc, "{\"Sys_Opt\":\"Save\"}");
		awaitHeads(oid, 2);
		AppTestSupport.servlet(rest, "service", "DeleteFormData", "cmd", "Delete", "formKey", "LogTestBill", "oid", oid,
				"clientID", cid);

		DataTable heads = awaitHeads(oid, 3);
		// Heads come back newest first: the delete, then the two saves, all with the bill number
		// DL-1.
		assertEquals(List.of("delete|删除|DL-1", "save|保存|DL-1", "save|保存|DL-1"),
				rows(heads, "OptType", "OptName", "DocNo"));
		assertEquals("admin", heads.getString(0, "OperCode"));
		DataTable details = DataLogDBIOProxy.getInstance().queryLogDetail("LogTestBill", oid);
		// Keeps only the details whose SOID is the second save's head (heads row 1) and strips
		// that SOID prefix from each one.
		List<String> second = new ArrayList<>();
		rows(details, "SOID", "TableKey", "OptType", "ColumnKey", "OldValue", "NewValue", "NewValueDisplay").forEach(
				r -> {
					if (r.startsWith(heads.getString(1, "OID") + "|")) {
						second.add(r.substring(r.indexOf('|') + 1));
					}
				});
		// Only changed fields are logged. Row x is unchanged and is missing, and Modifier is
		// missing too. Deleted fields keep their old value, added fields their new one, and
		// Salesman's display value is the operator's name.
		assertEquals(List.of("LT_Bill|修改|Name|a|b|b", "LT_Bill|修改|Salesman||" + admin + "|管理员",
				"LT_BillDtl|删除|Item|y||", "LT_BillDtl|删除|Qty|2||", "LT_BillDtl|新增|Item||z|z",
				"LT_BillDtl|新增|Qty||3|3"), second);
		// Counts the details that belong to the delete head, which is heads row 0.
		assertEquals(8, rows(details, "SOID").stream().filter(s -> s.equals(heads.getString(0, "OID"))).count());
	}

	@Test
	void ignoredFormsAreNotLogged() throws Exception {
		String cid = AppTestSupport.loginAdmin(rest);
		// The ignored form is saved first. The test then waits until the logged bill's head exists
		// before checking that the ignored form has none.
		String ignored = LogTestBills.save(rest, cid, "LogTestIgnored", LogTestBills.newBill("DL-2", "a", null, "x"), "{}")
				.getString("oid");
		String logged = LogTestBills.save(rest, cid, "LogTestBill", LogTestBills.newBill("DL-3", "a", null, "x"), "{}")
				.getString("oid");
		LogTestBills.await(() -> DataLogDBIOProxy.getInstance().queryViewLog("LogTestBill", logged).size() == 1);
		assertEquals(0, DataLogDBIOProxy.getInstance().queryViewLog("LogTestIgnored", ignored).size());
		// Also checks the ignored document's oid under LogTestBill, so a log filed under the other
		// form key would fail the test too.
		assertEquals(0, DataLogDBIOProxy.getInstance().queryViewLog("LogTestBill", ignored).size());
	}

	@Test
	void preparerKeepsNewChangedDeletedAndOnlyWhenAskedUnchangedRows() {
		String cid = AppTestSupport.loginAdmin(rest);
		long oid = LogTestBills.save(rest, cid, "LogTestBill", LogTestBills.newBill("DL-4", "a", null, "x", "y", "w"), "{}")
				.getLongValue("oid");
		// Runs without a client id, on a context that is set up here with the form key and the
		// loaded document.
		SessionUtils.processWithContext(null, ctx -> {
			ctx.setFormKey("LogTestBill");
			Document doc = new LoadFormData("LogTestBill", oid).load(ctx, null);
			ctx.setDocument(doc);
			// A pending head must be attached before prepare runs. On the unchanged document,
			// prepare(false) leaves nothing pending, so removePendingLog returns null.
			DataLogUtil.putPendingLog(doc, new DataLogHead());
			new DataLogPreparer(false).prepare(ctx, "LogTestBill");
			assertNull(DataLogUtil.removePendingLog(doc));

			DataTable dtl = doc.get("LT_BillDtl");
			// Changes Qty of row x, deletes row y, and appends row v with a new OID, leaving row w
			// untouched.
			dtl.setInt(0, "Qty", 9);
			dtl.delete(1);
			dtl.append();
			dtl.setString("Item", "v");
			dtl.setLong("OID", ctx.applyNewOID());
			DataLogUtil.putPendingLog(doc, new DataLogHead());
			// With true, unchanged rows are kept as well, so the head and row w appear as "未修改"
			// with no fields.
			new DataLogPreparer(true).prepare(ctx, "LogTestBill");
			List<String> details = new ArrayList<>();
			for (DataLogDetail detail : DataLogUtil.removePendingLog(doc).getDetailList()) {
				details.add(detail.getTableKey() + "|" + detail.getOptType() + "|" + detail.getLogFieldDetailMap().keySet());
			}
			// The head comes first, then the detail rows: modified x with only Qty, deleted y with
			// all its fields, unchanged w, and new v with the one field that was set.
			assertEquals(List.of("LT_Bill|未修改|[]", "LT_BillDtl|修改|[Qty]", "LT_BillDtl|删除|[Item, Qty]",
					"LT_BillDtl|未修改|[]", "LT_BillDtl|新增|[Item]"), details);
			return null;
		});
		assertTrue(oid > 0);
	}
}
