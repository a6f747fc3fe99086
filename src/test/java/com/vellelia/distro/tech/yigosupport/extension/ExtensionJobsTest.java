/*
 * Runs extension helpers inside the started program, mostly through the platform's own entry
 * points: formula calls over /servlet, direct dispatch through ServiceUtil, and database work
 * inside a context from SessionUtils. The tests cover the encrypt and decrypt formulas, the
 * per-call service info, service id patching, the SQL query cache and its shared stamp, the
 * big-value cache, the session helpers, JSON import into documents, exception mapping and cache
 * descriptions. withCtx and servlet are the shortcuts most tests use, and several tests log in as
 * admin in FND before they call anything that needs a session.
 */
package com.vellelia.distro.tech.yigosupport.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.vellelia.app.AbstractAppTest;
import com.vellelia.app.AppTestSupport;
import com.vellelia.distro.tech.commons.basis.flightrecord.utils.CacheDescriptionTestingUnit;
import com.vellelia.distro.tech.yigosupport.extension.cache.SqlQueryCache;
import com.vellelia.distro.tech.yigosupport.extension.cache.SqlQueryCacheManager;
import com.vellelia.distro.tech.yigosupport.extension.dee.DeeImporter;
import com.vellelia.distro.tech.yigosupport.extension.exception.Misc;
import com.vellelia.distro.tech.yigosupport.extension.utils.codecs.AESUtils;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.CacheFactoryWrapUtil;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.ContextUtil;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.ServiceIdPartsUtil;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.SessionUtils;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.SessionUtils.YigoRunnable;
import com.vellelia.yes.dts.types.OperationTypes;
import com.vellelia.yes.mid.parser.MidFunctionImplMap;
import com.vellelia.yigo.cache.CacheFactory;
import com.vellelia.yigo.common.exception.CoreException;
import com.vellelia.yigo.mid.document.LoadFormData;
import com.vellelia.yigo.mid.parser.IMidFunctionImpl;
import com.vellelia.yigo.mid.server.dispatcher.util.ServiceUtil;
import com.vellelia.yigo.mid.session.ISessionInfo;
import com.vellelia.yigo.parser.IFunImplCluster;
import com.vellelia.yigo.struct.datatable.ColumnInfo;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 041/042 extension: the jobs that run inside the started program.
 */
class ExtensionJobsTest extends AbstractAppTest {

	/**
	 * Hands r a context from processWithContext, passing null for the client id, and returns r's
	 * result.
	 */
	private static <T> T withCtx(YigoRunnable<T> r) {
		return SessionUtils.processWithContext(null, r);
	}

	/**
	 * Posts the name and value pairs to /servlet and parses the body with fastjson, so a JSON
	 * string comes back as a Java String.
	 */
	private Object servlet(String... params) {
		return JSON.parse(AppTestSupport.servlet(rest, params).getBody());
	}

	@Test
	void yigo2extFormulasEncryptAndDecryptValuesAndTableFields() throws Exception {
		String clientID = SessionUtils.login("FND", "admin", "", SessionUtils.LOGIN_MODE_PC);
		Object enc = servlet("service", "EvalFormula", "clientID", clientID, "formula", "yigo2ext_EncryptExp_Encrypt('abc')");
		// An encrypted value carries the =* marker ahead of the cipher text; the next assertion
		// decrypts it back through the Decrypt formula.
		assertTrue(enc.toString().startsWith("=*"), enc.toString());
		assertEquals("abc", servlet("service", "EvalFormula", "clientID", clientID, "formula",
				"yigo2ext_EncryptExp_Decrypt('" + enc + "')"));
		// the configured seed encrypts; a value stored under the built-in seed still decrypts
		assertEquals("abc", AESUtils.decrypt(enc.toString().substring(2), AESUtils.getSecretKey("test-seed")));
		// A value stored under the other seed, with the System class name as seed and the same =*
		// marker; the Decrypt formula must still recover it, and substring(2) above strips the
		// marker before a direct decrypt.
		String old = "=*" + AESUtils.encrypt("old", AESUtils.getSecretKey(System.class.getName()));
		assertEquals("old", servlet("service", "EvalFormula", "clientID", clientID, "formula", "yigo2ext_EncryptExp_Decrypt('" + old + "')"));

		// A one-row table T whose column F holds secret; the same object is placed into the
		// document below.
		DataTable dt = new DataTable("T");
		dt.getMetaData().addColumn(new ColumnInfo("F", 1002));
		dt.append();
		dt.setString("F", "secret");
		// The two-argument forms work on a field of a table in the context's document, not on a
		// value: F is encrypted in place and then decrypted back.
		withCtx(ctx -> {
			Document doc = new Document();
			doc.put("T", dt);
			ctx.setDocument(doc);
			ctx.getMidParser().eval(0, "yigo2ext_EncryptExp_Encrypt('T', 'F')");
			assertTrue(dt.getString(0, "F").startsWith("=*"));
			ctx.getMidParser().eval(0, "yigo2ext_EncryptExp_Decrypt('T', 'F')");
			return null;
		});
		// dt is the object the document held, so the decrypted value is still visible after the
		// context ends.
		assertEquals("secret", dt.getString(0, "F"));
	}

	@Test
	void serviceInfoFilterHoldsTheArgsOnlyDuringTheCall() throws Throwable {
		// a formula that reads ContextUtil, evaluated in a service call run in this thread as /servlet runs it
		MidFunctionImplMap.getMidInstance().regFunctionProvider(() -> new IFunImplCluster[] { () -> new Object[][] {
				{ "FND_CallInfo", (IMidFunctionImpl) (ctx, name, a) -> ContextUtil.getBasicServiceVO().getService() + "/"
						+ ContextUtil.getHeadsInfoVO().getSysOptId() } } });
		// FND_CallInfo, registered above, returns the current service name and the Sys_Opt_ID from
		// headinfos, both read through ContextUtil while the call runs.
		ServiceUtil.ServiceRequest req = new ServiceUtil.ServiceRequest();
		req.setClientID(SessionUtils.login("FND", "admin", "", SessionUtils.LOGIN_MODE_PC));
		req.setParameter("service", "EvalFormula");
		req.setParameter("cmd", "Eval");
		req.setParameter("formula", "FND_CallInfo()");
		req.setParameter("headinfos", "{\"Sys_Opt_ID\":\"opt-1\"}");
		// The call in this thread gives EvalFormula/opt-1; once it is over, nothing is held any
		// more and ContextUtil throws NullPointerException.
		assertEquals("EvalFormula/opt-1", ServiceUtil.dispatch(req));
		assertThrows(NullPointerException.class, ContextUtil::getBasicServiceVO);
	}

	@Test
	void serviceIdGetsItsObjectPartFromTheArgs() {
		// metaFormKey supplies the object part, and the context form of patchServiceId returns the
		// full four-part id.
		Map<String, Object> args = new HashMap<>();
		args.put("service", "LoadFormData");
		args.put("cmd", "Load");
		args.put("metaFormKey", "DemoOrder");
		assertEquals("LoadFormData/Load/-/DemoOrder", withCtx(ctx -> ServiceIdPartsUtil.patchServiceId(ctx, args)));
		args.remove("metaFormKey");
		// dataObjectKey supplies it too, and a two-part id gets - as its third part.
		args.put("dataObjectKey", "DemoOrderDO");
		assertEquals("Svc/Cmd/-/DemoOrderDO", ServiceIdPartsUtil.patchServiceId("Svc/Cmd", args));
		// an object part already there stays
		assertEquals("Svc/Cmd/-/Given", ServiceIdPartsUtil.patchServiceId("Svc/Cmd/-/Given", args));
	}

	/**
	 * Loads K to V pairs for key a through the cache and returns the value for a.
	 */
	private static String cached(SqlQueryCache cache) {
		return cache.queryMap("select K, V from FND_CacheTest where K = ?", new Object[] { "a" }, "K", "V", String.class)
				.get("a");
	}

	/**
	 * Writes straight to the table, past the cache.
	 */
	private static void setValue(String v) {
		withCtx(ctx -> ctx.getDBManager().execPrepareUpdate("update FND_CacheTest set V = ? where K = ?", v, "a"));
	}

	@Test
	void sqlQueryCacheServesRepeatsUntilClearedOrRestamped() {
		withCtx(ctx -> {
			// Creates the table when needed and leaves a single row, a = v1.
			ctx.getDBManager().execPrepareUpdate("create table if not exists FND_CacheTest (K varchar(20), V varchar(20))");
			ctx.getDBManager().execPrepareUpdate("delete from FND_CacheTest");
			return ctx.getDBManager().execPrepareUpdate("insert into FND_CacheTest (K, V) values (?, ?)", "a", "v1");
		});
		SqlQueryCache cache = SqlQueryCacheManager.getCache(ExtensionJobsTest.class);
		cache.clear();
		assertEquals("v1", cached(cache));
		// The table now holds v2, but the cache keeps answering v1 until it is cleared.
		setValue("v2");
		assertEquals("v1", cached(cache));
		cache.clear();
		assertEquals("v2", cached(cache));

		// another node re-stamps the query: a request that has read the stamp keeps it, the next request reloads
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
		try {
			assertEquals("v2", cached(cache));
			setValue("v3");
			// Writes a new LastQueryTime stamp for this query and key into the shared cache, as
			// another node would; the current request has already read its stamp and still gets
			// v2.
			CacheFactory.getInstance().createCache(SqlQueryCache.SQL_CACHE_KEY_PREFIX + ":" + ExtensionJobsTest.class.getName())
					.put("LastQueryTime:select K, V from FND_CacheTest where K = ?:a", 1L);
			assertEquals("v2", cached(cache));
			// Fresh request attributes mean a new request, which sees the changed stamp and
			// reloads v3.
			RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
			assertEquals("v3", cached(cache));
		} finally {
			// Removes the mock request so later code on this thread sees none.
			RequestContextHolder.resetRequestAttributes();
		}
	}

	@Test
	void bigValuesGoToAnAttachmentAndComeBackWhole() {
		CacheFactoryWrapUtil.WrapperCache<String> cache = (CacheFactoryWrapUtil.WrapperCache<String>) CacheFactoryWrapUtil
				.<String>getBigDataCache("FND_BigCache", "DemoOrder");
		// 1100 characters, 0123456789 repeated 110 times; the stored form below shows that it goes
		// to an attachment while tiny stays inline.
		String big = StringUtils.repeat("0123456789", 110);
		cache.put("big", big);
		cache.put("small", "tiny");
		assertEquals(big, cache.get("big"));
		// The stored form of big is a yigo-attachment: reference, and get resolves it back to the
		// full string.
		assertTrue(cache.getOriginalValue("big").toString().startsWith("yigo-attachment:"));
		assertEquals("tiny", cache.getOriginalValue("small"));
		// The plain cache under the same name holds exactly that reference.
		assertEquals(cache.getOriginalValue("big"), CacheFactoryWrapUtil.getCache("FND_BigCache").get("big"));
	}

	@Test
	void sessionHelpersLogInAttachAndRunWithContexts() {
		String clientID = SessionUtils.login("FND", "admin", "", SessionUtils.LOGIN_MODE_PC);
		ISessionInfo session = SessionUtils.getLoginSession(clientID);
		assertNotNull(session);
		// With a client id, processWithContext runs as that session's user.
		assertEquals(session.getOperatorID(), SessionUtils.processWithContext(clientID, ctx -> ctx.getEnv().getUserID()));
		String backend = SessionUtils.loginBackend("admin");
		// attachSession returns true for a live backend login and false for an unknown client id.
		assertEquals(Boolean.TRUE, withCtx(ctx -> SessionUtils.attachSession(ctx, backend)));
		assertEquals(Boolean.FALSE, withCtx(ctx -> SessionUtils.attachSession(ctx, "no-such-client")));
		assertThrows(RuntimeException.class, () -> SessionUtils.login("FND", "admin", "wrong", SessionUtils.LOGIN_MODE_PC));
		// A background context for admin runs as admin; for an unknown user code the call returns
		// null.
		assertEquals("admin", SessionUtils.processWithBackgroundContext("admin", ctx -> ctx.getEnv().getUserCode()));
		assertNull(SessionUtils.processWithBackgroundContext("nobody", ctx -> ctx.getEnv().getUserID()));
	}

	@Test
	void deeImportSavesJsonAsDocuments() {
		JSONObject rec = new JSONObject();
		// nanoTime makes Code unique per run, so INSERT_OR_UPDATE keyed on Code creates a new
		// order.
		rec.put("Code", "FND-" + System.nanoTime());
		rec.put("Customer", "ACME");
		JSONArray lines = new JSONArray();
		lines.add(new JSONObject(Map.of("Item", "bolt", "Qty", 2)));
		lines.add(new JSONObject(Map.of("Item", "nut", "Qty", 3)));
		// The array is stored under the name of the detail table, and the loaded document later
		// shows two rows there.
		rec.put("DEMO_OrderDtl", lines);
		Document doc = withCtx(ctx -> {
			// The first entry of the saved result supplies the OID, which is used to load the
			// document back.
			org.json.JSONArray result = DeeImporter.fromJSONObject(rec).configFormKey("DemoOrder")
					.configOpPlan(OperationTypes.INSERT_OR_UPDATE).configIdFields("Code").saveData(ctx);
			return new LoadFormData("DemoOrder", result.getJSONObject(0).getLong("OID")).load(ctx, null);
		});
		assertEquals("ACME", doc.get("DEMO_Order").getString(0, "Customer"));
		assertEquals(2, doc.get("DEMO_OrderDtl").size());
	}

	@Test
	void exceptionsMapToAUserExceptionWithStampedMessage() {
		// The wrapped CoreException's code 77 survives, and the message gets a bracketed number
		// stamped in front.
		CoreException mapped = Misc.convertToYigoException(new RuntimeException(new CoreException(77, "bad input")),
				LoggerFactory.getLogger(getClass()));
		assertEquals(77, mapped.getCode());
		assertTrue(mapped.getMessage().matches("\\[\\d+\\] bad input"), mapped.getMessage());
		// An exception without a message falls back to its class name after the stamp.
		assertTrue(Misc.convertToYigoException(new IllegalStateException(), LoggerFactory.getLogger(getClass()))
				.getMessage().endsWith("] java.lang.IllegalStateException"));
	}

	@Test
	void cacheDescriptionsDescribeSessionsAndQueryStamps() {
		CacheDescriptionTestingUnit unit = CacheDescriptionTestingUnit.newInstance();
		// A LastQueryTime stamp is described starting with the raw milliseconds, followed by a
		// parenthesised form.
		CacheDescriptionTestingUnit.Result stamp = unit.runTest("Yee_SqlQueyCache:Owner", "LastQueryTime:q", 1700000000000L);
		assertTrue(stamp.getDescribeData().getDescription().startsWith("1700000000000 ("));
		assertEquals("LastQueryTime:q", stamp.getDescribeHashKey());
		String clientID = SessionUtils.login("FND", "admin", "", SessionUtils.LOGIN_MODE_PC);
		// For a session entry the describe key is the fixed text below, and the description
		// contains ClientID= with the client id.
		CacheDescriptionTestingUnit.Result session = unit.runTest("SessionCache", clientID,
				SessionUtils.getLoginSession(clientID));
		assertEquals("Yigo用户会话", session.getDescribeKey());
		assertTrue(session.getDescribeData().getDescription().contains("ClientID=" + clientID));
	}
}
