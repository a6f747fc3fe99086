package com.vellelia.distro.prod.wechat.cp;

import static com.vellelia.app.AppTestSupport.extService;
import static com.vellelia.app.AppTestSupport.loginAdmin;
import static com.vellelia.app.AppTestSupport.servlet;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;

import stubs.wxcp.WxCpApiStub;

/**
 * The WeChat Work API stand-in of the tests (port of base-api-url in src/test/resources/application.yml,
 * corp data wxcp-stub-data.json: agent 1000002, departments 1 and 2, users zhangsan and lisi) and
 * the calls of the wechat ext services through /servlet.
 */
public class WxCpTestSupport {

	public static final int AGENT = 1000002;

	private static WxCpApiStub stub;

	public static synchronized WxCpApiStub stub() throws IOException {
		if (stub == null) {
			String data = new String(Files.readAllBytes(Paths.get("src/test/resources/wxcp-stub-data.json")), StandardCharsets.UTF_8);
			stub = new WxCpApiStub(data).start(18277);
		}
		return stub;
	}

	/** POST /servlet InvokeExtService wechat_{svc}, cmd, args (JSON array) as admin. */
	public static ResponseEntity<String> ext(TestRestTemplate rest, String svc, String cmd, Object... args) throws IOException {
		stub();
		return extService(rest, "wechat_" + svc, "cmd", cmd, "args", JSON.toJSONString(args));
	}

	/** The same for a form's ext-service call, which carries the form's document (Document JSON). */
	public static ResponseEntity<String> formExt(TestRestTemplate rest, String formKey, String document, String svc, String cmd) throws IOException {
		stub();
		return extService(rest, "wechat_" + svc, "cmd", cmd, "args", "[]", "formKey", formKey, "document", document);
	}

	/** POST /servlet EvalFormula as admin. */
	public static ResponseEntity<String> formula(TestRestTemplate rest, String formula) throws IOException {
		stub();
		return servlet(rest, "clientID", loginAdmin(rest), "service", "EvalFormula", "formula", formula);
	}
}
