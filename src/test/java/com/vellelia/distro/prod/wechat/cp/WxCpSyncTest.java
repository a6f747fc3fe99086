/*
 * Tests the WeChat Work sync services that copy apps, departments, users and menus between the
 * WeChat API and the YC_VXCP_* tables. Each sync is called through ext, answers with a JSON
 * string, and is checked in the database or in what stub() recorded. CpAppAgentDB caches the app
 * configs, so a test that changes YC_VXCP_App_H clears the cache afterwards, through the formula
 * or CpAppAgentDB.clear(), or later reads see stale data.
 */
package com.vellelia.distro.prod.wechat.cp;

import static com.vellelia.distro.prod.wechat.cp.WxCpTestSupport.AGENT;
import static com.vellelia.distro.prod.wechat.cp.WxCpTestSupport.ext;
import static com.vellelia.distro.prod.wechat.cp.WxCpTestSupport.stub;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.vellelia.app.AbstractAppTest;
import com.vellelia.distro.prod.wechat.cp.db.CpAppAgentDB;
import com.vellelia.yigo.mid.para.SysPara;
import com.vellelia.yigo.mid.rsa.RSAMidUtil;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The sync services (apps, departments, users with new operators, menus), the service
 * chosen per agent and the cache-clearing formula.
 */
class WxCpSyncTest extends AbstractAppTest {

	@Autowired
	private JdbcTemplate jdbc;

	@Test
	void syncAppThenServiceComesFromDbAndCacheClears() throws Exception {
		assertEquals("\"同步成功\"", ext(rest, "WechatCpAppService", "syncWxCpApp").getBody());
		Map<String, Object> app = jdbc.queryForMap("select * from YC_VXCP_App_H where AppId = ?", AGENT);
		assertEquals("wwstubcorp", app.get("Corpid"));
		assertEquals("OA", app.get("Name"));
		assertTrue(jdbc.queryForObject("select count(*) from YC_VXCP_InterfaceSyncLog where Type = '同步应用数据'", Integer.class) > 0);
		// a second run updates the same row
		ext(rest, "WechatCpAppService", "syncWxCpApp");
		assertEquals(1, jdbc.queryForObject("select count(*) from YC_VXCP_App_H where AppId = ?", Integer.class, AGENT));

		// the service of the agent talks to base-api-url
		assertEquals("http://127.0.0.1:18277/x", WxCpConfiguration.getCpSvc(AGENT).getWxCpConfigStorage().getApiUrl("/x"));

		// the apps are cached until the formula clears them
		jdbc.update("update YC_VXCP_App_H set Enable = 0 where AppId = ?", AGENT);
		// The app is already disabled in the database, but the cached config still lists it until
		// clearAllCache runs. The finally block re-enables the app and clears the cache so other
		// tests see it again.
		try {
			assertTrue(CpAppAgentDB.getAppConfigs().containsKey(AGENT));
			WxCpTestSupport.formula(rest, "wechat_WxCpMidFuncService_clearAllCache()");
			assertFalse(CpAppAgentDB.getAppConfigs().containsKey(AGENT));
		} finally {
			jdbc.update("update YC_VXCP_App_H set Enable = 1 where AppId = ?", AGENT);
			CpAppAgentDB.clear();
		}
	}

	@Test
	void syncDepartmentsKeepsWeChatIdsAndParents() throws Exception {
		// Names are blanked first, so the check proves the sync wrote them. The department's OID
		// equals its WeChat id, its Code is the name plus "-" plus that id, and ParentID holds the
		// parent's id.
		jdbc.update("update YC_VXCP_Dept_H set Name = null");
		assertEquals("\"同步成功\"", ext(rest, "WechatCpExtDeptService", "syncWxCpDept", String.valueOf(AGENT)).getBody());
		Map<String, Object> sales = jdbc.queryForMap("select * from YC_VXCP_Dept_H where OID = 2");
		assertEquals("销售部-2", sales.get("Code"));
		assertEquals("销售部", sales.get("Name"));
		assertEquals(1L, ((Number) sales.get("ParentID")).longValue());
		assertEquals(1, jdbc.queryForObject("select NodeType from YC_VXCP_Dept_H where OID = 1", Integer.class));

		// a second sync of the same departments logs them as changed, none as deleted
		ext(rest, "WechatCpExtDeptService", "clearDeptCache");
		// The log is emptied so only the second run's rows count: one change row with a count of
		// 2, and no delete row.
		jdbc.update("delete from YC_VXCP_InterfaceSyncLog where Type = '同步部门数据'");
		ext(rest, "WechatCpExtDeptService", "syncWxCpDept", String.valueOf(AGENT));
		assertEquals(List.of("修改 2"), jdbc.queryForList("select concat(OptName, ' ', Count) from YC_VXCP_InterfaceSyncLog where Type = '同步部门数据'", String.class));
	}

	@Test
	void syncUsersCreatesOperatorsAndLeaders() throws Throwable {
		assertEquals("\"同步成功\"", ext(rest, "WechatCpExtUserService", "syncWxCpUser", AGENT, "1,2", true).getBody());
		Map<String, Object> lisi = jdbc.queryForMap("select * from YC_VXCP_User_H where WxUserId = 'lisi'");
		assertEquals("李四", lisi.get("Name"));
		assertEquals(2, lisi.get("Gender"));
		Object lisiOid = lisi.get("OID");
		assertEquals(2L, jdbc.queryForObject("select Department from YC_VXCP_User_Dtl where SOID = ?", Long.class, lisiOid));
		Object zhangsanOid = jdbc.queryForObject("select OID from YC_VXCP_User_H where WxUserId = 'zhangsan'", Object.class);
		assertEquals(((Number) zhangsanOid).longValue(),
				jdbc.queryForObject("select Direct_leader_oid from YC_VXCP_User_Leader where SOID = ?", Long.class, lisiOid));
		// the operator made for the user holds a random password readable with the private key
		String pwd = jdbc.queryForObject("select Password from SYS_Operator where Code = 'lisi'", String.class);
		// The operator's password decrypts with the PrivateKey system parameter to a 5-character
		// string.
		assertEquals(5, RSAMidUtil.decryptByPrivate(SysPara.getInstance().get("PrivateKey"), pwd).length());
	}

	@Test
	void syncMenuSendsEntriesOfTheApp() throws Exception {
		ext(rest, "WechatCpAppService", "syncWxCpApp");
		Long appOid = jdbc.queryForObject("select OID from YC_VXCP_App_H where AppId = ?", Long.class, AGENT);
		// Deleting the fixed OIDs first lets the test run again. Entry 902 is a child of 901;
		// entry 904 is disabled, has Order 0 and is linked to the app first.
		jdbc.update("delete from YC_VXCP_EntryList where OID in (901, 902, 904)");
		jdbc.update("insert into YC_VXCP_EntryList (OID, SOID, Code, Name, ParentID, Type, Url, `Order`, Enable) values "
				+ "(901, 901, 'home', '首页', 0, 'view', 'http://127.0.0.1/wx_cp_into_yigo', 1, 1), (902, 902, 'todo', '待办', 901, 'view', 'http://127.0.0.1/todo', 2, 1)");
		jdbc.update("delete from YC_VXCP_App_Entry where OID in (900, 903)");
		jdbc.update("insert into YC_VXCP_EntryList (OID, SOID, Code, Name, ParentID, Type, Url, `Order`, Enable) values (904, 904, 'off', '停用', 0, 'view', 'http://127.0.0.1/off', 0, 0)");
		// the app's first entry is a disabled one
		jdbc.update("insert into YC_VXCP_App_Entry (OID, SOID, EntryID) values (900, ?, 904), (903, ?, 901)", appOid, appOid);
		// The menu's first button is entry 901 with 902 as its sub-button, so the disabled entry
		// 904 is left out even though it comes first.
		ResponseEntity<String> resp = ext(rest, "WechatCpExtMenuService", "syncWxCpMenu");
		assertEquals(200, resp.getStatusCodeValue(), resp.getBody());
		JSONObject home = stub().getMenu(AGENT).getJSONArray("button").getJSONObject(0);
		assertEquals("首页", home.getString("name"));
		assertEquals("待办", home.getJSONArray("sub_button").getJSONObject(0).getString("name"));
	}

	@Test
	void userMatchAppliesTheOnlyOperatorWithTheCode() throws Exception {
		ext(rest, "WechatCpExtUserService", "syncWxCpUser", AGENT, "1,2", true);
		jdbc.update("update YC_VXCP_User_H set Operator = null where WxUserId = 'lisi'");
		Long opr = jdbc.queryForObject("select OID from SYS_Operator where Code = 'lisi'", Long.class);
		// The document holds three rows: lisi selected, zhangsan with SelectField 0, and wangwu
		// without one. matchByCode puts into lisi's row the OID of the operator with that code,
		// and applyMatchResult writes it to YC_VXCP_User_H.
		JSONObject doc = JSON.parseObject("{\"dataObjectKey\":\"YC_VXCP_UserMatch\",\"oid\":1,\"isNew\":true,\"tables\":{\"YC_VXCP_UserMatch\":["
				+ "{\"values\":{\"SelectField\":1,\"Code\":\"lisi\",\"Name\":\"李四\"}},{\"values\":{\"SelectField\":0,\"Code\":\"zhangsan\"}},{\"values\":{\"Code\":\"wangwu\"}}]}}");
		JSONObject matched = JSON.parseObject(WxCpTestSupport.formExt(rest, "YC_VXCP_UserMatch", doc.toJSONString(),
				"WechatCpExtUserMatchService", "matchByCode").getBody());
		JSONObject row = matched.getJSONObject("tables").getJSONArray("YC_VXCP_UserMatch").getJSONObject(0);
		assertEquals(opr.longValue(), row.getJSONObject("values").getLongValue("Operator"));
		assertEquals(200, WxCpTestSupport.formExt(rest, "YC_VXCP_UserMatch", matched.toJSONString(),
				"WechatCpExtUserMatchService", "applyMatchResult").getStatusCodeValue());
		assertEquals(opr, jdbc.queryForObject("select Operator from YC_VXCP_User_H where WxUserId = 'lisi'", Long.class));
	}
}
