/*
 * Drives calls through /servlet and checks the rows they leave in YBS_AccessLog, read with
 * JdbcTemplate; a unique marker parameter in each call lets rows() find just that call's row. The
 * first test compares the table with the monitor count route and a paged query. The second turns
 * the save switch off and checks which calls the rule keeps. The third builds an Influx store on a
 * database of its own and drops it afterwards.
 */
package com.vellelia.distro.prod.components.accesslog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.vellelia.app.AbstractAppTest;
import com.vellelia.app.AppTestSupport;
import com.vellelia.distro.prod.components.accesslog.api.proxy.AccessLogDBIORegister;
import com.vellelia.distro.prod.components.accesslog.api.struc.AccessLogVO;
import com.vellelia.distro.prod.components.accesslog.api.struc.AccessLogViewCondition;
import com.vellelia.distro.prod.components.accesslog.support.config.AccessLogInfluxConfig;
import com.vellelia.distro.prod.components.accesslog.support.log.InfluxAccessLogDBIO;
import com.vellelia.distro.prod.components.accesslog.support.util.AccessLogServiceUtil;
import com.vellelia.distro.prod.yigobasis.datalog.LogTestBills;
import com.vellelia.distro.tech.commons.basis.data.PagingSearchResult;
import com.vellelia.distro.tech.influx.util.InfluxDbUtils;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.SessionUtils;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The access-log service filter, its rule, both stores and the monitor route.
 */
class AccessLogTest extends AbstractAppTest {

	@Autowired
	private JdbcTemplate jdbc;

	@Autowired
	private AccessLogInfluxConfig influxConfig;

	private List<Map<String, Object>> rows(String marker) {
		// The marker ends up in ServiceArgs with the call's other parameters, so a LIKE match on
		// it finds only that call.
		return jdbc.queryForList("SELECT * FROM YBS_AccessLog WHERE ServiceArgs LIKE ?", "%" + marker + "%");
	}

	private String monitor(Date begin, Date end) {
		// Times reach the route at whole seconds, and the body is the count as text.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return rest.getForObject("/monitor/request/number?startTime={s}&endTime={e}", String.class, sdf.format(begin),
				sdf.format(end));
	}

	@Test
	void callsThroughServletAreSavedOnThePoolCountedAndPaged() throws Exception {
		// Cut to the whole second, so 12:00:05.730 becomes 12:00:05.000. The route's bounds carry
		// no milliseconds, and rows from the current second must fall inside them.
		Date begin = new Date(System.currentTimeMillis() / 1000 * 1000);
		String cid = AppTestSupport.loginAdmin(rest);
		JSONObject saved = LogTestBills.save(rest, cid, "LogTestBill", LogTestBills.newBill("AL-1", "a", null, "x"),
				"{\"Sys_Opt\":\"Save\",\"Sys_Opt_ID\":\"al-trace-1\"}");
		long oid = saved.getLongValue("oid");

		// The row is read through await with a supplier that returns null while no row for the
		// document exists.
		Map<String, Object> row = LogTestBills.await(() -> jdbc
				.queryForList("SELECT * FROM YBS_AccessLog WHERE DocOID = ?", oid).stream().findFirst().orElse(null));
		assertEquals("LogTestBill", row.get("FormKey"));
		assertEquals("日志测试单", row.get("FormCaption"));
		assertEquals("Save", row.get("OptKey"));
		assertEquals("AL-1", row.get("DocNo"));
		assertEquals("al-trace-1", row.get("TraceId"));
		assertEquals("LogTestBill", row.get("DataKey"));
		// 1 marks a successful call, and the error case in the next test expects -1.
		assertEquals(1, row.get("ServiceResult"));
		assertTrue((Long) row.get("OperatorID") > 0);
		Map<String, Object> login = LogTestBills.await(() -> jdbc.queryForList(
				"SELECT * FROM YBS_AccessLog WHERE ServiceCmd = 'Login' AND OptTime >= ?", begin).stream().findFirst()
				.orElse(null));
		assertEquals("Login", login.get("OptType"));
		assertEquals(row.get("OperatorID"), login.get("OperatorID"));

		// One second past now, so that at second precision rows written in the current second stay
		// before the end bound.
		Date end = new Date(System.currentTimeMillis() + 1000);
		Integer inTable = jdbc.queryForObject("SELECT COUNT(*) FROM YBS_AccessLog WHERE OptTime >= ? AND OptTime <= ?",
				Integer.class, begin, end);
		assertTrue(inTable >= 2);
		// The route must give the same count as the table for the same bounds, and at least the
		// login and the save fall inside them.
		assertEquals(String.valueOf(inTable), monitor(begin, end));
		// Epoch 0 to 1000000 ms covers only the first minutes of 1970, so no row can match.
		assertEquals("0", monitor(new Date(0), new Date(1000000)));

		AccessLogViewCondition condition = new AccessLogViewCondition();
		condition.setFormKey("LogTestBill");
		condition.setPageSize(1);
		// With one row per page and formKey LogTestBill, the first page must hold the bill saved
		// above.
		PagingSearchResult<DataTable> page = SessionUtils.processWithContext(null,
				ctx -> AccessLogDBIORegister.getInstance().queryLogView(ctx, condition));
		assertEquals(1, page.getData().size());
		assertEquals(oid, page.getData().getLong(0, "DocOID"));
		assertTrue(page.getTotalRecords() >= 1);
	}

	@Test
	void ruleKeepsLoginLogoutEntryPathsMarkedOperationsAndErrors() throws Exception {
		// Set back to true in finally, so later tests see the switch on even when an assertion
		// here fails.
		AccessLogServiceUtil.setSaveAccessLogMethod(false);
		try {
			String cid = AppTestSupport.loginAdmin(rest);
			String oid = LogTestBills.save(rest, cid, "LogTestBill", LogTestBills.newBill("AL-2", "b", null, "x"), "{}")
					.getString("oid");
			String marker = "rule" + System.nanoTime();
			AppTestSupport.servlet(rest, "service", "LoadFormData", "cmd", "Load", "formKey", "LogTestBill", "oid", oid,
					"clientID", cid, "headinfos", "{\"Sys_Opt\":\"Print\"}", "marker", marker + "-print");
			// A Print operation leaves no row, while a DtlAudit operation and a call with
			// entryPath each leave one.
			assertEquals(0, rows(marker + "-print").size());
			AppTestSupport.servlet(rest, "service", "LoadFormData", "cmd", "Load", "formKey", "LogTestBill", "oid", oid,
					"clientID", cid, "headinfos", "{\"Sys_Opt\":\"DtlAudit\"}", "marker", marker + "-cell");
			assertEquals(1, rows(marker + "-cell").size());
			AppTestSupport.servlet(rest, "service", "LoadFormData", "cmd", "Load", "formKey", "LogTestBill", "oid", oid,
					"clientID", cid, "entryPath", "Menu/LogTest", "marker", marker + "-entry");
			assertEquals("Menu/LogTest", rows(marker + "-entry").get(0).get("EntryPath"));

			// a number rule saved with DICSAVE (cached rules dropped) names the document number's field (018)
			jdbc.update("DELETE FROM EGS_DocumentNumberRule WHERE BillKey = 'LogTestIgnored'");
			// The LogTestIgnored rule is deleted first, so each run saves it fresh.
			AppTestSupport.servlet(rest, "service", "SaveFormData", "cmd", "Save", "formKey", "DocumentNumberRule",
					"document", "{\"dataObjectKey\":\"DocumentNumberRule\",\"isNew\":true,\"tables\":{\"EGS_DocumentNumberRule\":"
							+ "[{\"values\":{\"BillKey\":\"LogTestIgnored\",\"DocumentNumberFieldKey\":\"Name\"}}]}}",
					"clientID", cid, "headinfos", "{\"Sys_Opt\":\"DICSAVE\"}");
			AppTestSupport.servlet(rest, "service", "SaveFormData", "cmd", "Save", "formKey", "LogTestIgnored", "document",
					LogTestBills.newBill("AL-3", "no-by-rule", null, "x").toJSONString(), "clientID", cid, "entryPath",
					"Menu/LogTest", "marker", marker + "-docno");
			// DocNo comes from the Name field that the rule names, not from the AL-3 number given
			// to newBill.
			assertEquals("no-by-rule", rows(marker + "-docno").get(0).get("DocNo"));

			AppTestSupport.servlet(rest, "service", "LoadFormData", "cmd", "Load", "formKey", "NoSuchForm", "oid", oid,
					"clientID", cid, "entryPath", "Menu/LogTest", "marker", marker + "-error");
			Map<String, Object> error = rows(marker + "-error").get(0);
			// An unknown form key makes the call fail, so the result is -1 and the key appears in
			// the description.
			assertEquals(-1, error.get("ServiceResult"));
			assertTrue(error.get("OptDesc").toString().contains("NoSuchForm"));
			// split with limit -1 keeps trailing empty parts, so the part count minus one equals
			// the number of "called by" marks. For example, "a called by b called by c" gives 3
			// parts and 2 marks.
			assertEquals(5, error.get("ErrorFile").toString().split("called by", -1).length - 1);

			AppTestSupport.servlet(rest, "service", "Logout", "cmd", "Logout", "clientID", cid, "marker", marker + "-out");
			assertEquals("Logout", rows(marker + "-out").get(0).get("OptType"));
		} finally {
			AccessLogServiceUtil.setSaveAccessLogMethod(true);
		}
	}

	@Test
	void influxStoreSavesCountsAndPagesNewestFirst() {
		// A separate config copies only the connection settings from the bean. Its own connection
		// name and a database named with the current millis keep this test's points apart from the
		// program's and from other runs.
		AccessLogInfluxConfig config = new AccessLogInfluxConfig();
		config.setUrl(influxConfig.getUrl());
		config.setUser(influxConfig.getUser());
		config.setPassword(influxConfig.getPassword());
		config.setConnName("logs-access-test");
		config.setDatabase("logs_access_test_" + System.currentTimeMillis());
		InfluxAccessLogDBIO dbio = new InfluxAccessLogDBIO(config);
		try {
			for (int i = 1; i <= 2; i++) {
				AccessLogVO vo = new AccessLogVO();
				// Writes points at 1000000 and 2000000 ms after the epoch, for F1 and F2.
				vo.setOptTime(new Date(i * 1000000L));
				vo.setFormKey("F" + i);
				vo.setOperatorId(7);
				dbio.saveLog(vo);
			}
			assertEquals(2, dbio.getRequestNumber(new Date(0), new Date(3000000)));
			// From 1500000 ms only the 2000000 point is inside, and 5000000 to 6000000 holds none.
			assertEquals(1, dbio.getRequestNumber(new Date(1500000), new Date(3000000)));
			assertEquals(0, dbio.getRequestNumber(new Date(5000000), new Date(6000000)));

			AccessLogViewCondition condition = new AccessLogViewCondition();
			condition.setPageSize(1);
			PagingSearchResult<DataTable> page = SessionUtils.processWithContext(null,
					ctx -> dbio.queryLogView(ctx, condition));
			// The total counts both points, while the page of size one holds only the newest, F2.
			assertEquals(2, page.getTotalRecords());
			assertEquals("F2", page.getData().getString(0, "FormKey"));
			assertEquals(new Date(2000000), page.getData().getDateTime(0, "OptTime"));
			condition.setFormKey("F1");
			assertEquals(1, SessionUtils.processWithContext(null, ctx -> dbio.queryLogView(ctx, condition))
					.getTotalRecords());
		} finally {
			// The test database is dropped even when an assertion fails.
			InfluxDbUtils.deleteDatabase(config.getConnName(), config.getDatabase());
		}
	}
}
