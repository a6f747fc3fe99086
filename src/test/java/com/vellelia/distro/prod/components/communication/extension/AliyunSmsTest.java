/*
 * Starts an HTTP server on port 18236 once for the class with a fixed key pair, sends through the
 * SMSAdapter bean and checks what that server received. The first test passes sign and template in
 * the arguments. The second reads them from the GEN_SMS_* tables and shows that table changes go
 * unseen until the ext service or the formula clears the cached entry. send() and lastMessage()
 * read the server's received list, so its last entry is the message just sent.
 */
package com.vellelia.distro.prod.components.communication.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSON;
import com.vellelia.app.AbstractAppTest;
import com.vellelia.app.AppTestSupport;
import com.vellelia.distro.prod.components.communication.sms.intf.SMSAdapter;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.util.ContextBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

import stubs.sms.SmsServer;

/**
 * SMS: the SMSAdapter bean sends through the SendSms stand-in (on the port the test settings
 * point the endpoint at); sign and template come from the call or from the GEN_SMS_* tables through
 * the cache that ext service aliyunSms_AliyunSmsExtService and the aliyunSms formulas clear.
 */
class AliyunSmsTest extends AbstractAppTest {

	private static SmsServer server;

	@Autowired
	private SMSAdapter smsAdapter;

	@Autowired
	private JdbcTemplate jdbc;

	@BeforeAll
	static void startServer() throws Exception {
		server = new SmsServer(18236, "stub-ak", "stub-sk");
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	private Map<String, String> lastMessage() {
		List<Map<String, String>> messages = server.getMessages();
		// The list must not be empty, or get(-1) throws.
		return messages.get(messages.size() - 1);
	}

	@Test
	void captchaGoesOutWithTheGivenSignAndTemplate() throws Throwable {
		Map<String, Object> args = new HashMap<>();
		args.put("signName", "测试签名");
		args.put("templateCode", "SMS_100");
		args.put("TemplateParam", "{\"product\":\"ERP\"}");
		// No context is given. The captcha 8642 goes into TemplateParam as code, next to the
		// product passed in.
		Map<String, Object> result = smsAdapter.sendCaptcha(null, "13800000001", "8642", 60000, args);

		assertEquals("OK", result.get("code"));
		// data is the server's reply as a JSON string with its own Code.
		assertEquals("OK", JSON.parseObject((String) result.get("data")).getString("Code"));
		Map<String, String> sent = lastMessage();
		assertEquals("13800000001", sent.get("PhoneNumbers"));
		assertEquals("测试签名", sent.get("SignName"));
		assertEquals("SMS_100", sent.get("TemplateCode"));
		assertEquals("8642", JSON.parseObject(sent.get("TemplateParam")).getString("code"));
		assertEquals("ERP", JSON.parseObject(sent.get("TemplateParam")).getString("product"));

		// the service's own refusal comes back as its code
		assertEquals("isv.MOBILE_NUMBER_ILLEGAL", smsAdapter.sendCaptcha(null, "123", "1", 60000, args).get("code"));
		// With no context and no arguments, the text message cannot go out and the call throws.
		assertThrows(RuntimeException.class, () -> smsAdapter.sendSMSMessage(null, "13800000001", "hi", null));
	}

	@Test
	void tableSignAndTemplateAreCachedUntilTheServiceOrFormulaClearsThem() throws Throwable {
		long sign = 910001, template = 910002, link = 910003;
		// The fixed OIDs are deleted first, so rows left by an earlier run do not break the
		// inserts.
		jdbc.update("delete from GEN_SMS_SIGN where OID = ?", sign);
		jdbc.update("delete from GEN_SMS_TEMP where OID = ?", template);
		jdbc.update("delete from GEN_SMS_SIGN_TEMP where OID = ?", link);
		jdbc.update("insert into GEN_SMS_SIGN (OID, SOID, SignName) values (?, ?, ?)", sign, sign, "签名甲");
		jdbc.update("insert into GEN_SMS_TEMP (OID, SOID, TemplateCode) values (?, ?, ?)", template, template, "SMS_1");
		jdbc.update("insert into GEN_SMS_SIGN_TEMP (OID, SOID, SignId, TemplateId) values (?, ?, ?, ?)", link, link, sign,
				template);
		Map<String, Object> args = new HashMap<>();
		// smsId names the link row, which ties the sign row to the template row.
		args.put("smsId", link);

		send(args);
		jdbc.update("update GEN_SMS_SIGN set SignName = ? where OID = ?", "签名乙", sign);
		jdbc.update("update GEN_SMS_TEMP set TemplateCode = ? where OID = ?", "SMS_2", template);
		// The second send still gets the first sign because the entry read for smsId is cached.
		assertEquals("签名甲", send(args).get("SignName"));

		String clientID = AppTestSupport.loginAdmin(rest);
		ResponseEntity<String> resp = AppTestSupport.servlet(rest, "service", "InvokeExtService", "extSvcName",
				"aliyunSms_AliyunSmsExtService", "cmd", "removeCacheBySign", "formKey", "GEN_SMS_SIGN", "oid",
				String.valueOf(sign), "clientID", clientID);
		assertEquals(200, resp.getStatusCodeValue(), resp.getBody());
		// After removeCacheBySign both the new sign and the new template come out, so that clear
		// drops the whole smsId entry.
		Map<String, String> sent = send(args);
		assertEquals("签名乙", sent.get("SignName"));
		assertEquals("SMS_2", sent.get("TemplateCode"));

		// the template's own cache entry (signId/templateId route) goes with the formula
		args.clear();
		args.put("signId", sign);
		args.put("templateId", template);
		assertEquals("SMS_2", send(args).get("TemplateCode"));
		jdbc.update("update GEN_SMS_TEMP set TemplateCode = ? where OID = ?", "SMS_3", template);
		// The signId/templateId entry keeps SMS_2 after the table change until the formula runs.
		assertEquals("SMS_2", send(args).get("TemplateCode"));
		resp = AppTestSupport.servlet(rest, "service", "EvalFormula", "formula",
				"aliyunSms_AliyunSmsSupportFormula_removeCacheByTemplate()", "formKey", "GEN_SMS_TEMP", "oid",
				String.valueOf(template), "clientID", clientID);
		assertEquals(200, resp.getStatusCodeValue(), resp.getBody());
		assertEquals("SMS_3", send(args).get("TemplateCode"));
	}

	private Map<String, String> send(Map<String, Object> args) throws Throwable {
		// Each send gets a fresh context, closed in finally even when the result is not OK.
		DefaultContext ctx = ContextBuilder.create();
		try {
			assertEquals("OK", smsAdapter.sendSMSMessage(ctx, "13800000002", "您好", args).get("code"));
		} finally {
			ctx.close();
		}
		Map<String, String> sent = lastMessage();
		// The text passed to sendSMSMessage reaches the server as message in TemplateParam.
		assertEquals("您好", JSON.parseObject(sent.get("TemplateParam")).getString("message"));
		return sent;
	}
}
