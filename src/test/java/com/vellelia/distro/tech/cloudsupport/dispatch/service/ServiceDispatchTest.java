/*
 * Drives service dispatch end to end through the started program: EvalFormula calls sent to
 * /servlet are routed by the configured rules either to a peer dispatcher or run locally, and the
 * peer reaches this same program over its /service-dispatcher endpoints. All tests share the
 * dispatch RestTemplate, whose interceptor, installed before each test, records the path of every
 * outgoing post in posted, so a test can see whether and where a call left the process. JUnit
 * makes a new instance per test by default, so posted starts empty each time. The later tests post
 * to call and call-by-admin directly and read the results through CloudServiceResultHelper.
 */
package com.vellelia.distro.tech.cloudsupport.dispatch.service;

import static com.vellelia.app.AppTestSupport.loginAdmin;
import static com.vellelia.app.AppTestSupport.servlet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.vellelia.app.AbstractAppTest;
import com.vellelia.distro.tech.cloudsupport.dispatch.service.service.CloudDispatchReplyService;
import com.vellelia.distro.tech.cloudsupport.dispatch.service.spring.ServiceDispatchConfiguartion;
import com.vellelia.distro.tech.cloudsupport.dispatch.service.struc.CloudServiceResult;
import com.vellelia.distro.tech.cloudsupport.dispatch.service.util.CloudServiceResultHelper;
import com.vellelia.yes.mid.service.filter.ServiceFilterFactory;
import com.vellelia.yigo.cache.CacheFactory;
import com.vellelia.yigo.common.exception.CoreException;
import com.vellelia.yigo.mid.base.IServiceContext;
import com.vellelia.yigo.mid.service.IServiceFilter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.ResponseEntity;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.client.RestTemplate;

/**
 * Service dispatch from the program's start (rules in src/test/resources/application.yml): /servlet
 * calls routed by rule to the peer dispatcher, which posts to this program's own
 * /service-dispatcher/call; and /service-dispatcher/call-by-admin.
 */
public class ServiceDispatchTest extends AbstractAppTest {

	/**
	 * Encrypting and then decrypting 'abc' gives 'abc' back, so every route that runs the formula
	 * fully yields the same answer.
	 */
	private static final String FORMULA = "yigo2ext_EncryptExp_Decrypt(yigo2ext_EncryptExp_Encrypt('abc'))";

	/**
	 * The template the peer dispatcher posts with; watching it shows whether a call was forwarded.
	 */
	@Autowired
	@Qualifier("serviceDispatchRestTemplate")
	private RestTemplate dispatchRest;

	/**
	 * Its adminUserCode field is swapped by reflection in one test and set back afterwards.
	 */
	@Autowired
	private ServiceDispatchConfiguartion dispatchConfig;

	/**
	 * Copy-on-write, so appends from the interceptor and reads by the test need no locking.
	 */
	private final List<String> posted = new CopyOnWriteArrayList<>();

	@BeforeEach
	void watchPosts() {
		// Replaces any earlier interceptors with one that only records the path and then passes
		// the request on unchanged, so the real post still happens.
		dispatchRest.setInterceptors(List.of((req, body, exec) -> {
			posted.add(req.getURI().getPath());
			return exec.execute(req, body);
		}));
	}

	/**
	 * Logs in as admin and sends an Eval call; the object part the rules match on comes from
	 * dataObjectKey.
	 */
	private ResponseEntity<String> evalFormula(String formula, String dataObjectKey) {
		return servlet(rest, "clientID", loginAdmin(rest), "service", "EvalFormula", "cmd", "Eval", "formula", formula,
				"dataObjectKey", dataObjectKey);
	}

	@Test
	void ruleRoutesPatchedIdToPeerAndBringsResultBack() {
		// DispatchDemo matches a rule with a peer dispatcher, so the answer comes from the far
		// side of exactly one post, whose path carries the patched id.
		ResponseEntity<String> resp = evalFormula(FORMULA, "DispatchDemo");
		assertEquals("abc", JSON.parse(resp.getBody()));
		// the object part came from dataObjectKey (DefaultServiceIdCalculator)
		assertEquals(List.of("/service-dispatcher/call/EvalFormula/Eval/-/DispatchDemo"), posted);
	}

	@Test
	void noRuleOrBlankDispatcherRunsLocally() {
		// Other matches no rule, and DispatchLocal's rule names a blank dispatcher; both evaluate
		// in place, which is why nothing is posted.
		assertEquals("abc", JSON.parse(evalFormula(FORMULA, "Other").getBody()));
		assertEquals("abc", JSON.parse(evalFormula(FORMULA, "DispatchLocal").getBody()));
		assertEquals(List.of(), posted);
	}

	@Test
	void peerErrorComesBackAsException() {
		// An unknown function fails on the peer; the error has to travel back and surface as HTTP
		// 500 naming the function, after one post.
		ResponseEntity<String> resp = evalFormula("NoSuchFn('abc')", "DispatchDemo");
		assertEquals(500, resp.getStatusCodeValue());
		assertTrue(resp.getBody().contains("NoSuchFn"), resp.getBody());
		assertEquals(1, posted.size());
	}

	/**
	 * Builds the body the dispatcher endpoints read: the service arguments nested under
	 * parameters.
	 */
	private static JSONObject request(String formula) {
		return new JSONObject().put("parameters", new JSONObject().put("service", "EvalFormula").put("cmd", "Eval").put("formula", formula));
	}

	@Test
	void callByAdminRunsInAdminSessionAndLogsInAgain() {
		String body = request(FORMULA).toString();
		// without a session the plain call is refused, the admin call runs in the admin's session
		CloudServiceResult plain = rest.postForObject("/service-dispatcher/call/EvalFormula/Eval/-/-", body, CloudServiceResult.class);
		// The refusal arrives as an ordinary result whose payload class is the exception info, not
		// as an HTTP error.
		assertTrue(plain.getDataClassName().contains("CloudServiceExceptionInfo"), plain.getData());
		String admin = "/service-dispatcher/call-by-admin/EvalFormula/Eval/-/-";
		assertEquals("abc", CloudServiceResultHelper.extractData(rest.postForObject(admin, body, CloudServiceResult.class)));

		// The admin endpoint keeps the admin's client id in a cache named after
		// CloudDispatchReplyService, keyed by the user code.
		String clientId = CacheFactory.getInstance().<String>createCache(CloudDispatchReplyService.class.getName()).get("admin");
		// Logging that session out leaves the cached id stale; the next admin call must still
		// succeed and store a different id, which shows it logged in again.
		servlet(rest, "clientID", clientId, "service", "Logout", "cmd", "Logout");
		assertEquals("abc", CloudServiceResultHelper.extractData(rest.postForObject(admin, body, CloudServiceResult.class)));
		assertNotEquals(clientId, CacheFactory.getInstance().<String>createCache(CloudDispatchReplyService.class.getName()).get("admin"));
	}

	@Test
	void callByAdminAnswersTheAdminLoginError() {
		// Points the admin login at a user code that does not exist; the finally block restores
		// admin so later tests in the shared program see the normal value.
		ReflectionTestUtils.setField(dispatchConfig, "adminUserCode", "nobody");
		try {
			CloudServiceResult result = rest.postForObject("/service-dispatcher/call-by-admin/EvalFormula/Eval/-/-", request(FORMULA).toString(), CloudServiceResult.class);
			// the unknown user's login error, not a failure on a null request
			assertEquals(1001, assertThrows(CoreException.class, () -> CloudServiceResultHelper.extractData(result)).getCode());
		} finally {
			ReflectionTestUtils.setField(dispatchConfig, "adminUserCode", "admin");
		}
	}

	@Test
	void peerRunsTheServiceFilters() {
		// a platform service filter that refuses calls carrying "refuseMark"
		ServiceFilterFactory.getInstance().setMatcher((id, args) -> !args.containsKey("refuseMark") ? null : List.of(new IServiceFilter() {
			// checkSecurity throws, so every call carrying the mark fails with code 4712; the
			// other hooks do nothing.
			public void checkSecurity(IServiceContext c, Map<String, Object> a) {
				throw new CoreException(4712, "refused by filter");
			}

			public void preProcess(IServiceContext c, Map<String, Object> a) {
			}

			public void postProcess(IServiceContext c, Map<String, Object> a) {
			}

			public void errorProcess(IServiceContext c, Map<String, Object> a, Throwable e) {
			}

			public void finalProcess(IServiceContext c, Map<String, Object> a) {
			}
		}));
		JSONObject body = request(FORMULA);
		// The mark is added under parameters, so it reaches the filter matcher as a service
		// argument; getting 4712 back shows that the call-by-admin path runs the platform's
		// service filters.
		body.getJSONObject("parameters").put("refuseMark", "1");
		CloudServiceResult result = rest.postForObject("/service-dispatcher/call-by-admin/EvalFormula/Eval/-/-", body.toString(), CloudServiceResult.class);
		CoreException e = assertThrows(CoreException.class, () -> CloudServiceResultHelper.extractData(result));
		assertEquals(4712, e.getCode());
	}
}
