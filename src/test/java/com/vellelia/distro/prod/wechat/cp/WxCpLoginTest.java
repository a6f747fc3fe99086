/*
 * Tests WeChat Work OAuth login into the platform and the binding of a WeChat user to an operator.
 * browser() makes a client that keeps cookies, because the session carries the authenticated
 * WeChat user and the captcha answer from one request to the next; the shared rest client does
 * not. The main test follows the order the server needs: the bill link through the filter, the
 * OAuth action with a code issued by stub(), intoyigo refused while unbound, captcha and binding,
 * then intoyigo redirecting with a client ID. captcha() reads the answer out of Tomcat's session
 * manager rather than from the image.
 */
package com.vellelia.distro.prod.wechat.cp;

import static com.vellelia.app.AppTestSupport.form;
import static com.vellelia.app.AppTestSupport.servlet;
import static com.vellelia.distro.prod.wechat.cp.WxCpTestSupport.AGENT;
import static com.vellelia.distro.prod.wechat.cp.WxCpTestSupport.ext;
import static com.vellelia.distro.prod.wechat.cp.WxCpTestSupport.stub;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.vellelia.app.AbstractAppTest;
import com.vellelia.distro.prod.wechat.cp.db.CpAppUserDB;
import com.vellelia.distro.prod.wechat.cp.util.CreateImage;
import com.vellelia.distro.prod.wechat.cp.util.WxUtils;

import java.net.URI;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.catalina.Context;
import org.apache.catalina.Session;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.client.TestRestTemplate.HttpClientOption;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.boot.web.embedded.tomcat.TomcatWebServer;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * WeChat OAuth login into the platform (filter, oauth action, intoyigo, pages) and the
 * binding of a WeChat user to an operator with captcha and password.
 */
class WxCpLoginTest extends AbstractAppTest {

	@Value("${server.port}")
	private int port;

	@Autowired
	private JdbcTemplate jdbc;

	@Autowired
	private ServletWebServerApplicationContext server;

	/** A client that keeps its cookies (the HTTP session holds the WeChat user and the captcha). */
	private TestRestTemplate browser() {
		// Null user and password give an unauthenticated client; ENABLE_COOKIES makes it send the
		// session cookie back on every request.
		return new TestRestTemplate(new RestTemplateBuilder().rootUri("http://localhost:" + port), null, null, HttpClientOption.ENABLE_COOKIES);
	}

	/** The captcha answer as the server keeps it in the session that was last given one. */
	private String captcha() {
		// Takes the first child of the Tomcat host as the web context. Among sessions holding a
		// captcha it picks the most recently accessed one, and get() throws NoSuchElementException
		// if no session holds one.
		Context context = (Context) ((TomcatWebServer) server.getWebServer()).getTomcat().getHost().findChildren()[0];
		return Arrays.stream(context.getManager().findSessions())
				.filter(s -> null != s.getSession().getAttribute(CreateImage.KEY_VERIFY_CODE_IN_SESSION))
				.max(Comparator.comparingLong(Session::getLastAccessedTime))
				.map(s -> (String) s.getSession().getAttribute(CreateImage.KEY_VERIFY_CODE_IN_SESSION)).get();
	}

	private ResponseEntity<String> intoYigo(TestRestTemplate browser, String referUrl, String platform) {
		// platform chooses the mobile or PC home page, and referUrl carries the bill link whose
		// formkey and oid appear in the home redirect.
		return browser.getForEntity("/wechat/cpoauth/intoyigo?wxCpAgentId={a}&platform={p}&referUrl={r}", String.class, AGENT, platform, referUrl);
	}

	@Test
	void bindThenLoginOpensTheBill() throws Throwable {
		// Syncs the users of departments 1 and 2, unbinds zhangsan and gives the operator a known
		// password. The CpAppUserDB cache is cleared so the cleared binding is read from the
		// database.
		ext(rest, "WechatCpExtUserService", "syncWxCpUser", AGENT, "1,2", true);
		jdbc.update("update YC_VXCP_User_H set Operator = null where WxUserId = 'zhangsan'");
		jdbc.update("update SYS_Operator set Password = ? where Code = 'zhangsan'", WxUtils.getEncPwd("pw-zs"));
		CpAppUserDB.clear();
		TestRestTemplate browser = browser();

		// the bill link goes through the filter to the transfer page
		String billUrl = JSON.parseObject("{\"u\":" + ext(rest, "WechatCpExtService", "encryptUrlParameters4OpenBill",
				"http://localhost:" + port, String.valueOf(AGENT), "V_YC_VXCP_User", "1").getBody() + "}").getString("u");
		// The encrypted bill URL comes back as a bare JSON string, so it is wrapped in an object
		// to parse it. Opening it sends a 302 to intoyigo.html carrying the agent and the whole
		// URL as referUrl.
		ResponseEntity<String> entry = browser.getForEntity(URI.create(billUrl), String.class);
		assertEquals(302, entry.getStatusCodeValue());
		String transfer = entry.getHeaders().getLocation().toString();
		assertTrue(transfer.contains("/wechat/intoyigo.html?wxCpAgentId=" + AGENT), transfer);
		assertTrue(URLDecoder.decode(transfer, "UTF-8").endsWith("referUrl=" + billUrl), transfer);
		assertEquals(200, browser.getForEntity("/wechat/intoyigo.html", String.class).getStatusCodeValue());

		// without a code the action answers WeChat's authorize URL, with one the user
		JSONObject noCode = JSON.parseObject(browser.postForObject("/wechat/cpoauth/action/" + AGENT, form("referUrl", "http://localhost/wechat/intoyigo.html"), String.class));
		assertFalse(noCode.getBooleanValue("oauthed"));
		assertTrue(noCode.getString("wechatOauthUrl").contains("appid=wwstubcorp"));
		JSONObject user = JSON.parseObject(browser.postForObject("/wechat/cpoauth/action/" + AGENT, form("code", stub().issueCode("zhangsan")), String.class));
		assertTrue(user.getBooleanValue("oauthed"));
		// The action keeps this user in the browser's session, which is how the following intoyigo
		// and binding calls know who is logging in.
		assertEquals(stub().openIdOf("zhangsan"), user.getJSONObject("cpUser").getString("wxopenId"));

		// not bound yet
		String error = intoYigo(browser, billUrl, "mobile").getHeaders().getLocation().toString();
		// The error redirect carries the unbound-operator message URL-encoded, so it is decoded
		// before the check.
		assertTrue(URLDecoder.decode(error, "UTF-8").contains("未绑定操作员"), error);

		// binding: captcha image, wrong captcha, wrong password, then right
		ResponseEntity<byte[]> image = browser.getForEntity("/wechat/getVerifyImage", byte[].class);
		// The image body must start with the PNG signature bytes 0x89 'P' 'N' 'G'.
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, java.util.Arrays.copyOf(image.getBody(), 4));
		assertEquals("true", browser.getForObject("/wechat/getCheckCode", String.class));
		String captcha = captcha();
		// Prefixing the real answer with "x" guarantees a wrong captcha. The wrong-password
		// attempt then uses the right captcha, so only the password check can fail.
		assertEquals("验证码错误", browser.postForObject("/wechat/bandingoperator", form("checkcode", "x" + captcha, "userCode", "zhangsan", "password", "pw-zs"), String.class));
		assertEquals("密码错误", browser.postForObject("/wechat/bandingoperator", form("checkcode", captcha, "userCode", "zhangsan", "password", "bad"), String.class));
		browser.getForEntity("/wechat/getVerifyImage", byte[].class);
		captcha = captcha();
		assertEquals("success", browser.postForObject("/wechat/bandingoperator", form("checkcode", captcha, "userCode", "zhangsan", "password", "pw-zs"), String.class));

		// now the WeChat user logs in as the operator and the home page opens with the bill's parameters
		String home = intoYigo(browser, billUrl, "mobile").getHeaders().getLocation().toString();
		assertTrue(home.contains("/wx_cp_m_home.html?formkey=V_YC_VXCP_User&oid=1&wxCpAgentId=" + AGENT + "&clientID="), home);
		// The regex keeps only the text after "clientID=" up to the next "&", which is the client
		// ID of the logged-in operator.
		String clientID = home.replaceAll(".*clientID=([^&]*).*", "$1");
		// Without referUrl the redirect is the plain mobile home page, with only a clientID.
		String plain = browser.getForEntity("/wechat/cpoauth/intoyigo?wxCpAgentId={a}&platform=mobile", String.class, AGENT).getHeaders().getLocation().toString();
		assertTrue(plain.contains("/wx_cp_m_home.html?clientID="), plain);
		ResponseEntity<String> page = browser.getForEntity(URI.create(home), String.class);
		assertTrue(page.getBody().startsWith("<!doctype html>"), page.getBody());
		// The client ID alone is enough to load the bill's form on the cookie-less rest client,
		// which proves the login is tied to the ID and not to the browser session.
		ResponseEntity<String> doc = servlet(rest, "clientID", clientID, "service", "LoadFormData", "formKey", "V_YC_VXCP_User", "oid", "1");
		assertEquals(200, doc.getStatusCodeValue(), doc.getBody());

		// the PC home page is the jsp shell
		String pc = intoYigo(browser, billUrl, "pc").getHeaders().getLocation().toString();
		assertTrue(browser.getForEntity(URI.create(pc), String.class).getBody().startsWith("<!doctype html>"), pc);
	}

	@Test
	void filterSendsUnknownSessionToTransferPage() {
		// An unknown clientID on a WeChat page is not served; the filter answers 302 to the
		// transfer page.
		ResponseEntity<String> resp = rest.getForEntity("/wx_cp_main_pure.page?wxCpAgentId={a}&clientID=none", String.class, AGENT);
		assertEquals(302, resp.getStatusCodeValue());
		assertTrue(resp.getHeaders().getLocation().getPath().endsWith("/wechat/intoyigo.html"));
		assertTrue(rest.getForObject("/wechat/error.html", String.class).contains("error_msg"));
	}
}
