/*
 * Checks the ERP data-diff log. Each save of a bill writes a row to YBS_DataLog_Diff with a
 * version, a document status and a stored JSON snapshot. DATALOG_DataLogOperateService formats a
 * version, compares two versions, lists earlier versions and lists table keys. LogChVerQuery pages
 * the versions that match its filters, and ErpDataLogLaterUtil commits or drops the logs queued on
 * the current thread. The InfluxDB-backed store is also checked on the same queries. Snapshots
 * appear after the call returns, so the tests poll the table through LogTestBills.await.
 */
package com.vellelia.distro.prod.yigobasis.erp.adapter.datalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.vellelia.app.AbstractAppTest;
import com.vellelia.app.AppTestSupport;
import com.vellelia.distro.prod.yigobasis.datalog.LogTestBills;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.ErpDataLogLaterUtil;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.config.DataLogInfluxConfig;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.filter.ErpDataLogServiceFilter;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.proxy.ErpDataLogServiceProxy;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.service.impl.InfluxErpDataLogService;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.struc.DataLogDiffVO;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.struc.DataLogViewCondition;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.struc.DiffDataJson;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.struc.ErpDataLogDiffVO;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.util.ErpDataLogUtil;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.yigoext.mid.LogChVerQuery;
import com.vellelia.distro.tech.influx.util.InfluxDbUtils;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.SessionUtils;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.StorageUtil;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * ERP data-diff log (020/021/022): snapshots of saved documents, their versions and the
 * compare between two of them.
 */
class ErpDataLogTest extends AbstractAppTest {

	/**
	 * Reads and writes the program's database directly, to seed an operator and to read snapshot
	 * rows.
	 */
	@Autowired
	private JdbcTemplate jdbc;

	/**
	 * Reuses the InfluxDB url configured for the access-log component for a throwaway diff
	 * database.
	 */
	@Value("${distro.prod.components.yigobasis.yigo-basis-access-log.cfg.influx.url}")
	private String influxUrl;

	/**
	 * Returns the snapshot rows of one document, oldest version first.
	 */
	private List<Map<String, Object>> versions(long oid) {
		return jdbc.queryForList("SELECT * FROM YBS_DataLog_Diff WHERE DocOID = ? ORDER BY DocVERID", oid);
	}

	@Test
	void savingTwiceWritesTwoVersionsThatCompare() throws Exception {
		// Deleting first makes the insert repeatable across runs. Operator 900000001 becomes the
		// new Salesman, whose name the compare must show.
		jdbc.update("DELETE FROM SYS_Operator WHERE Code = 'logtest2'");
		jdbc.update("INSERT INTO SYS_Operator (OID, SOID, Code, Name, Enable) VALUES (900000001, 900000001, 'logtest2', '日志测试员', 1)");
		String cid = AppTestSupport.loginAdmin(rest);
		// Logs in once more only to read admin's UserID. It is the first Salesman and also the
		// editor expected on version 1.
		long admin = JSONObject.parseObject(AppTestSupport.servlet(rest, "service", "Login", "user", "admin", "password",
				"").getBody()).getLongValue("UserID");
		JSONObject doc = LogTestBills.save(rest, cid, "LogTestBill", LogTestBills.newBill("ED-1", "a", admin, "x", "y"), "{}");
		long oid = doc.getLongValue("oid");
		LogTestBills.await(() -> versions(oid).size() == 1);
		// The second save changes Name and Salesman, deletes detail y (state 3) and adds z.
		LogTestBills.values(doc, "LT_Bill", 0).fluentPut("Name", "b").fluentPut("Salesman", 900000001L);
		doc.getJSONObject("tables").getJSONArray("LT_BillDtl").getJSONObject(1).put("state", 3);
		doc.getJSONObject("tables").getJSONArray("LT_BillDtl").add(new JSONObject().fluentPut("values",
				new JSONObject().fluentPut("Item", "z").fluentPut("Qty", 3)));
		JSONObject saved = LogTestBills.save(rest, cid, "LogTestBill", doc, "{}");
		// The rows are read again once there are two, so the second version is included.
		List<Map<String, Object>> versions = LogTestBills.await(() -> versions(oid).size() == 2 ? versions(oid) : null);
		// Both saves record status 1; the deletion at the end adds status 3.
		assertEquals(List.of(1, 2), List.of(versions.get(0).get("DocStatus"), versions.get(1).get("DocStatus")));
		assertEquals("ED-1", versions.get(1).get("DocNo"));
		long v1 = (Long) versions.get(0).get("DocVERID");
		long v2 = (Long) versions.get(1).get("DocVERID");

		// formatCurrentVersion builds the snapshot of version v2. Its JSON text, current, is
		// passed back to compareData and diffVerSelect.
		String current = JSONObject.parse(AppTestSupport.servlet(rest, "service", "InvokeExtService", "extSvcName",
				"DATALOG_DataLogOperateService", "cmd", "formatCurrentVersion", "args", "[" + v2 + "]", "clientID", cid)
				.getBody()).toString();
		// compareData takes the document oid, the current snapshot, the version v1 to compare with
		// and two empty strings. It fills a new YBS_DataLog_DocDiff document, whose
		// YBS_DataLog_DiffDetail rows are flattened below.
		JSONObject compared = JSONObject.parseObject(AppTestSupport.servlet(rest, "service", "InvokeExtService",
				"extSvcName", "DATALOG_DataLogOperateService", "cmd", "compareData", "args",
				new JSONArray().fluentAdd(String.valueOf(oid)).fluentAdd(current).fluentAdd(String.valueOf(v1))
						.fluentAdd("").fluentAdd("").toJSONString(),
				"formKey", "YBS_DataLog_DocDiff", "document",
				"{\"dataObjectKey\":\"YBS_DataLog_DocDiff\",\"isNew\":true,\"tables\":{}}", "clientID", cid).getBody());
		List<String> diff = new ArrayList<>();
		for (Object row : compared.getJSONObject("tables").getJSONArray("YBS_DataLog_DiffDetail")) {
			JSONObject v = ((JSONObject) row).getJSONObject("values");
			diff.add(v.getString("TableKey") + "|" + v.getString("EditStatus") + "|" + v.getString("FieldKey") + "|"
					+ v.getString("DiffDocVerVal") + "|" + v.getString("CurrentDocVerVal"));
		}
		// containsAll is used because other rows may also appear. Salesman is compared through its
		// _Text display, from admin's name to the seeded operator's name.
		assertTrue(diff.containsAll(List.of("LT_Bill|修改|Name|a|b", "LT_Bill|修改|Salesman_Text|管理员|日志测试员",
				"LT_BillDtl|删除|Item|y|", "LT_BillDtl|新增|Item||z")), diff.toString());
		// The editor of the older version, v1, is admin.
		assertEquals(admin, LogTestBills.values(compared, "YBS_DataLog_DocDiff", 0).getLongValue("DiffVerEditor"));

		// diffVerSelect offers the versions other than the current one; here that is only v1.
		JSONArray earlier = JSONArray.parseArray(AppTestSupport.servlet(rest, "service", "InvokeExtService", "extSvcName",
				"DATALOG_DataLogOperateService", "cmd", "diffVerSelect", "args", new JSONArray().fluentAdd("LogTestBill")
						.fluentAdd(String.valueOf(oid)).fluentAdd(current).toJSONString(), "clientID", cid).getBody());
		assertEquals(1, earlier.size());
		assertEquals(v1, earlier.getJSONObject(0).getJSONObject("values").getLongValue("key"));
		// advanceGetTableKey lists the form's table keys in order, head table first.
		JSONArray tables = JSONArray.parseArray(AppTestSupport.servlet(rest, "service", "InvokeExtService", "extSvcName",
				"DATALOG_DataLogOperateService", "cmd", "advanceGetTableKey", "args", "[\"LogTestBill\"]", "clientID",
				cid).getBody());
		assertEquals("[LT_Bill, LT_BillDtl]", tables.stream()
				.map(t -> ((JSONObject) t).getJSONObject("values").getString("key")).collect(Collectors.toList()).toString());
		// The snapshots come newest first. Each holds the parsed JSON keyed by table and then by
		// row OID, and the head row's key is the document oid.
		SessionUtils.processWithContext(cid, ctx -> {
			List<ErpDataLogDiffVO> snapshots = ErpDataLogUtil.getErpDataLogDiff(ctx, "LogTestBill", oid);
			assertEquals(List.of(v2, v1), List.of(snapshots.get(0).getVersion(), snapshots.get(1).getVersion()));
			assertEquals("b", snapshots.get(0).getDiffDataJson().getDataTableMap().get("LT_Bill").getRowDataMap()
					.get(String.valueOf(oid)).getRowData().get("Name"));
			return null;
		});
		// a diff saved without a version is listed with none
		DataLogDiffVO unversioned = new DataLogDiffVO();
		// The oid is offset far past the real one, so this entry is a separate document. It reuses
		// v1's snapshot file but has no version.
		unversioned.setFormKey("LogTestBill");
		unversioned.setDocOID(oid + 9_000_000_000L);
		unversioned.setDocVerID(null);
		unversioned.setOptTime(new Date());
		unversioned.setDocJsonFilePath((String) versions.get(0).get("DocJsonFilePath"));
		ErpDataLogServiceProxy.getInstance().saveDataDiffLog(unversioned);
		SessionUtils.processWithContext(cid, ctx -> {
			// The only entry for that oid reports a null version.
			assertNull(ErpDataLogUtil.getErpDataLogDiff(ctx, "LogTestBill", oid + 9_000_000_000L).get(0).getVersion());
			return null;
		});
		// saved again unchanged: no version; deleted: a version with status 3
		LogTestBills.save(rest, cid, "LogTestBill", saved, "{}");
		AppTestSupport.servlet(rest, "service", "DeleteFormData", "cmd", "Delete", "formKey", "LogTestBill", "oid",
				String.valueOf(oid), "clientID", cid);
		assertEquals(List.of(1, 2, 3), LogTestBills.await(() -> versions(oid).size() >= 3 ? versions(oid) : null).stream()
				.map(v -> v.get("DocStatus")).collect(Collectors.toList()));
	}

	@Test
	void logChVerQueryPagesTheVersionsOfItsFilters() throws Exception {
		String cid = AppTestSupport.loginAdmin(rest);
		// The nanoTime number is unique per run, so the DocNo filter matches only this bill.
		String no = "ED-" + System.nanoTime();
		long oid = LogTestBills.save(rest, cid, "LogTestBill", LogTestBills.newBill(no, "a", null, "x"), "{}")
				.getLongValue("oid");
		LogTestBills.await(() -> versions(oid).size() == 1);
		// The operator recorded on the snapshot is reused as a filter.
		long operator = (Long) versions(oid).get(0).get("OperID");
		SessionUtils.processWithContext(cid, ctx -> {
			Document doc = new Document();
			ctx.setDocument(doc);
			// The parameters are set as a paged grid query would set them: the view table key, one
			// row per page, starting at row 0.
			ctx.setPara("tableKey", "YBS_DataLog_ChVer_View");
			ctx.setPara("maxRows", 1);
			ctx.setPara("startRow", 0);
			ctx.setPara("DocNo", no);
			ctx.setPara("OperID", "[{\"oid\":\"" + operator + "\"}]");
			DataTable page = (DataTable) new LogChVerQuery().process(ctx);
			assertEquals(1, page.size());
			assertEquals(oid, page.getLong(0, "DocOID"));
			// The total number of matches is left on the document as expand data under the table
			// key plus "_RowCount".
			assertEquals(1, doc.getExpandData("YBS_DataLog_ChVer_View_RowCount"));
			// Operator 1 is not the bill's operator, so the same filters return no rows.
			ctx.setPara("OperID", "[{\"oid\":\"1\"}]");
			assertEquals(0, ((DataTable) new LogChVerQuery().process(ctx)).size());
			return null;
		});
	}

	@Test
	void laterUtilCommitsOrDropsTheQueuedLogs() {
		// The unique form key makes the final count of 1 exact.
		String formKey = "LaterTest" + System.nanoTime();
		DataLogDiffVO vo = new DataLogDiffVO();
		vo.setFormKey(formKey);
		vo.setOptTime(new Date());
		LinkedList<DataLogDiffVO> queued = new LinkedList<>(List.of(vo));
		// The queued logs are the thread-local list of ErpDataLogServiceFilter.
		// rollbackSaveDataLog empties it without saving, and commitSaveDataLog saves the entries
		// and then empties it.
		ErpDataLogServiceFilter.threadLocalDatas.set(queued);
		try {
			ErpDataLogLaterUtil.rollbackSaveDataLog();
			assertTrue(queued.isEmpty());
			queued.add(vo);
			ErpDataLogLaterUtil.commitSaveDataLog();
			assertTrue(queued.isEmpty());
			// One row proves that the rolled-back entry was never saved and the committed one was.
			assertEquals(1, jdbc.queryForList("SELECT * FROM YBS_DataLog_Diff WHERE FormKey = ?", formKey).size());
		} finally {
			// Clears the thread-local so the list cannot reach later tests on this thread.
			ErpDataLogServiceFilter.threadLocalDatas.remove();
		}
	}

	@Test
	void influxStoreKeepsVersionsBetweenTwoAndTheDataName() throws Exception {
		DataLogInfluxConfig config = new DataLogInfluxConfig();
		config.setUrl(influxUrl);
		config.setUser("yigo");
		config.setPassword("yigo");
		config.setConnName("logs-diff-test");
		// A database named by the current millis is new for each run and is dropped in the finally
		// block.
		config.setDatabase("logs_diff_test_" + System.currentTimeMillis());
		InfluxErpDataLogService service = new InfluxErpDataLogService(config);
		try {
			DiffDataJson json = new DiffDataJson();
			json.setFormKey("FK");
			json.setDataTableMap(new HashMap<>());
			// The diff JSON is written with Java serialization to storage. Its path is shared by
			// all three log entries.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			new ObjectOutputStream(bytes).writeObject(json);
			String path = SessionUtils.processWithContext(null,
					ctx -> StorageUtil.writeFile(ctx, "FK_42_1", "Operator", -1L, "", "datadiff", bytes.toByteArray()));
			// Saves versions 1000, 2000 and 3000, each with an OptTime of that many millis after
			// the epoch.
			for (long version = 1000; version <= 3000; version += 1000) {
				DataLogDiffVO vo = new DataLogDiffVO();
				vo.setFormKey("FK");
				vo.setDataObjName("DN");
				vo.setDocOID(42);
				vo.setDocVerID(version);
				vo.setOptTime(new Date(version));
				vo.setDocJsonFilePath(path);
				service.saveDataDiffLog(vo);
			}
			SessionUtils.processWithContext(null, ctx -> {
				// With the bounds 3000 and 1000 over versions 1000, 2000 and 3000, exactly two
				// rows come back, so one bound is counted and the other is not.
				DataTable between = service.queryDiffDoc(ctx, "42", "3000", "1000");
				assertEquals(2, between.size());
				DataLogViewCondition condition = new DataLogViewCondition();
				condition.setFormKey("FK");
				condition.setPageSize(10);
				DataTable view = service.queryDataLogView(ctx, condition).getData();
				assertEquals(3, view.size());
				// DataName is the value given as setDataObjName.
				assertEquals("DN", view.getString(0, "DataName"));
				List<ErpDataLogDiffVO> diffs = service.getErpDataDiff(ctx, "FK", 42);
				assertEquals(3, diffs.size());
				assertEquals(42L, diffs.get(0).getDocOid());
				assertEquals("FK", diffs.get(0).getDiffDataJson().getFormKey());
				// OptTime was set near the epoch but reads back within a minute of now, so the
				// stored time is not the one set on the entry.
				assertTrue(Math.abs(System.currentTimeMillis() - diffs.get(0).getOptTime().getTime()) < 60_000, diffs.get(0).getOptTime().toString());
				return null;
			});
		} finally {
			// Drops the test database even when an assertion fails.
			InfluxDbUtils.deleteDatabase(config.getConnName(), config.getDatabase());
		}
	}
}
