/*
 * Stand-in for the outside SMS service (the SendSms API, version 2017-05-25, reached through
 * aliyun-java-sdk-core's CommonRequest by 005 AliyunSMSAdapter). A small HTTP server on this
 * machine: it checks the fields the API needs and the request signature (HMAC-SHA1 with the
 * configured key pair), records each accepted message and answers as the service does.
 * Point distro.prod.components.communication.sms.aliyun.endpoint at 127.0.0.1:<port>.
 * Run alone: java -cp <classpath> stubs.sms.SmsServer <port> <accessKeyId> <accessKeySecret>
 */
package stubs.sms;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SmsServer {

	private static final String[] REQUIRED = { "AccessKeyId", "Signature", "SignatureNonce", "Timestamp", "Action",
			"Version", "PhoneNumbers", "SignName", "TemplateCode" };

	private final HttpServer server;
	private final String accessKeyId;
	private final String accessKeySecret;
	/** the accepted messages, oldest first: every parameter of the request */
	private final List<Map<String, String>> messages = new CopyOnWriteArrayList<>();

	public SmsServer(int port, String accessKeyId, String accessKeySecret) throws IOException {
		this.accessKeyId = accessKeyId;
		this.accessKeySecret = accessKeySecret;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public List<Map<String, String>> getMessages() {
		return messages;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		Map<String, String> paras = new TreeMap<>();
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
			int i = part.indexOf('=');
			if (i > 0) {
				paras.put(URLDecoder.decode(part.substring(0, i), StandardCharsets.UTF_8),
						URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		// Only presence is checked here; the real SendSms also rejects a stale Timestamp or a
		// reused SignatureNonce.
		for (String name : REQUIRED) {
			if (paras.get(name) == null || paras.get(name).isEmpty()) {
				answer(ex, 400, "Missing" + name, name + " is mandatory for this action.", null);
				return;
			}
		}
		if (!"SendSms".equals(paras.get("Action")) || !"2017-05-25".equals(paras.get("Version"))) {
			answer(ex, 404, "InvalidAction.NotFound", "Specified api is not found.", null);
			return;
		}
		if (!accessKeyId.equals(paras.get("AccessKeyId"))) {
			answer(ex, 404, "InvalidAccessKeyId.NotFound", "Specified access key is not found.", null);
			return;
		}
		if (!sign(ex.getRequestMethod(), paras).equals(paras.get("Signature"))) {
			answer(ex, 400, "SignatureDoesNotMatch", "Specified signature is not matched with our calculation.", null);
			return;
		}
		// Only 11-digit numbers pass here; the real service also takes international numbers with
		// a country code, which fail this pattern.
		if (!paras.get("PhoneNumbers").matches("\\d{11}(,\\d{11})*")) {
			answer(ex, 200, "isv.MOBILE_NUMBER_ILLEGAL", "非法手机号", null);
			return;
		}
		String templateParam = paras.get("TemplateParam");
		if (templateParam != null) {
			try {
				JSON.parseObject(templateParam);
			} catch (RuntimeException e) {
				answer(ex, 200, "isv.INVALID_JSON_PARAM", "JSON参数不合法，只接受字符串值", null);
				return;
			}
		}
		// Any non-empty SignName and TemplateCode are accepted, and nothing is sent, only
		// recorded; the real service rejects a signature or template that has not been approved.
		messages.add(paras);
		answer(ex, 200, "OK", "OK", UUID.randomUUID().toString().replace("-", ""));
	}

	/** HMAC-SHA1 over METHOD&%2F&encoded(sorted query without Signature), key = secret + "&" */
	private String sign(String method, Map<String, String> paras) {
		StringBuilder canonical = new StringBuilder();
		for (Map.Entry<String, String> e : paras.entrySet()) {
			if (!"Signature".equals(e.getKey())) {
				canonical.append('&').append(encode(e.getKey())).append('=').append(encode(e.getValue()));
			}
		}
		String toSign = method + "&" + encode("/") + "&" + encode(canonical.substring(1));
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec((accessKeySecret + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A")
				.replace("%7E", "~");
	}

	private static void answer(HttpExchange ex, int status, String code, String message, String bizId)
			throws IOException {
		JSONObject json = new JSONObject(true);
		json.put("RequestId", UUID.randomUUID().toString().toUpperCase());
		json.put("Code", code);
		json.put("Message", message);
		if (bizId != null) {
			json.put("BizId", bizId);
		}
		byte[] bytes = json.toJSONString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/json;charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	public static void main(String[] args) throws IOException {
		SmsServer server = new SmsServer(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("SMS stand-in listening on 127.0.0.1:" + server.getPort());
	}
}
