/*
 * Stand-in for the WeChat Work (企业微信) API server, for runs and tests on this machine only.
 * It answers the calls the project makes through weixin-java-cp (access token, OAuth user info,
 * user id to open id, agent get, department list, users by department, menu create, message send,
 * media download, jsapi ticket) from the corp data it holds (a JSON file or a string), and keeps
 * what it is sent (menus, messages: GET /stub/state). Point distro.prod.components.wechat.cp.base-api-url at it.
 * Sign-in is not rebuilt: GET /connect/oauth2/authorize?redirect_uri=..&userid=.. (or the Java
 * method issueCode) hands out the one-time OAuth code that WeChat would give that user.
 * Run: java -cp <classpath> stubs.wxcp.WxCpApiStub <port> <data.json>
 */
package stubs.wxcp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class WxCpApiStub {

	private static final long TOKEN_SECONDS = 7200;

	private final JSONObject data;
	private final Map<String, Integer> tokens = new ConcurrentHashMap<>();
	private final Map<String, Long> tokenExpiry = new ConcurrentHashMap<>();
	private final Map<String, String> codes = new ConcurrentHashMap<>();
	private final Map<String, JSONObject> menus = new ConcurrentHashMap<>();
	private final List<JSONObject> messages = new CopyOnWriteArrayList<>();
	private HttpServer server;

	/**
	 * @param dataJson {"corpid":..,"agents":[{"agentid","secret","name",..}],"departments":[{"id","name","parentid","order",..}],
	 *                 "users":[{"userid","name","department":[..],..}],"media":[{"media_id","filename","base64"}]}
	 */
	public WxCpApiStub(String dataJson) {
		this.data = JSON.parseObject(dataJson);
	}

	public static void main(String[] args) throws IOException {
		WxCpApiStub stub = new WxCpApiStub(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
		stub.start(Integer.parseInt(args[0]));
	}

	public synchronized WxCpApiStub start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** The one-time OAuth code WeChat would hand to this user after sign-in. */
	public String issueCode(String userId) {
		if (findUser(userId) == null) {
			throw new IllegalArgumentException("unknown userid " + userId);
		}
		String code = UUID.randomUUID().toString().replace("-", "");
		codes.put(code, userId);
		return code;
	}

	public List<JSONObject> getMessages() {
		return messages;
	}

	public JSONObject getMenu(int agentId) {
		return menus.get(String.valueOf(agentId));
	}

	public String getCorpId() {
		return data.getString("corpid");
	}

	/** The open id of a user: fixed per corp and user, as WeChat keeps it. */
	public String openIdOf(String userId) {
		return "o" + UUID.nameUUIDFromBytes((getCorpId() + ":" + userId).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if ("/connect/oauth2/authorize".equals(path)) {
				String sep = q.get("redirect_uri").contains("?") ? "&" : "?";
				String target = q.get("redirect_uri") + sep + "code=" + issueCode(q.get("userid")) + "&state="
						+ URLEncoder.encode(q.getOrDefault("state", ""), "UTF-8");
				ex.getResponseHeaders().set("Location", target);
				ex.sendResponseHeaders(302, -1);
				return;
			}
			if ("/stub/state".equals(path)) {
				reply(ex, new JSONObject().fluentPut("messages", messages).fluentPut("menus", menus));
				return;
			}
			if ("/cgi-bin/gettoken".equals(path)) {
				reply(ex, getToken(q));
				return;
			}
			Integer agentId = agentOfToken(q.get("access_token"));
			if (agentId == null) {
				reply(ex, error(40014, "invalid access_token"));
				return;
			}
			switch (path) {
			case "/cgi-bin/user/getuserinfo":
				reply(ex, userInfo(q));
				break;
			case "/cgi-bin/user/convert_to_openid":
				reply(ex, toOpenId(JSON.parseObject(body)));
				break;
			case "/cgi-bin/agent/get":
				reply(ex, agentGet(agentId, Integer.valueOf(q.get("agentid"))));
				break;
			case "/cgi-bin/department/list":
				reply(ex, ok().fluentPut("department", departments(q.get("id") == null ? null : Long.valueOf(q.get("id")))));
				break;
			case "/cgi-bin/user/list":
				reply(ex, userList(Long.valueOf(q.get("department_id")), "1".equals(q.get("fetch_child"))));
				break;
			case "/cgi-bin/menu/create":
				reply(ex, menuCreate(agentId, Integer.valueOf(q.get("agentid")), JSON.parseObject(body)));
				break;
			case "/cgi-bin/message/send":
				reply(ex, messageSend(agentId, JSON.parseObject(body)));
				break;
			case "/cgi-bin/media/get":
				mediaGet(ex, q.get("media_id"));
				break;
			case "/cgi-bin/get_jsapi_ticket":
				reply(ex, ok().fluentPut("ticket", UUID.randomUUID().toString().replace("-", "")).fluentPut("expires_in", TOKEN_SECONDS));
				break;
			default:
				reply(ex, error(404, "no such api " + path));
			}
		} catch (RuntimeException e) {
			reply(ex, error(40003, "bad request: " + e));
		} finally {
			ex.close();
		}
	}

	private JSONObject getToken(Map<String, String> q) {
		if (!getCorpId().equals(q.get("corpid"))) {
			return error(40013, "invalid corpid");
		}
		for (JSONObject agent : list("agents")) {
			if (agent.getString("secret").equals(q.get("corpsecret"))) {
				String token = UUID.randomUUID().toString().replace("-", "");
				tokens.put(token, agent.getInteger("agentid"));
				tokenExpiry.put(token, System.currentTimeMillis() + TOKEN_SECONDS * 1000);
				return ok().fluentPut("access_token", token).fluentPut("expires_in", TOKEN_SECONDS);
			}
		}
		return error(40001, "invalid credential");
	}

	private Integer agentOfToken(String token) {
		if (token == null || !tokens.containsKey(token)) {
			return null;
		}
		return tokenExpiry.get(token) > System.currentTimeMillis() ? tokens.get(token) : null;
	}

	private JSONObject userInfo(Map<String, String> q) {
		// A code stays valid here until it is used, with no time limit, while WeChat Work also
		// lets an OAuth code lapse after five minutes; both take each code only once.
		String userId = codes.remove(q.getOrDefault("code", ""));
		if (userId == null) {
			return error(40029, "invalid code");
		}
		return ok().fluentPut("UserId", userId).fluentPut("DeviceId", "stub-device-" + userId);
	}

	private JSONObject toOpenId(JSONObject req) {
		String userId = req.getString("userid");
		if (findUser(userId) == null) {
			return error(60111, "invalid string value `userid`");
		}
		return ok().fluentPut("openid", openIdOf(userId));
	}

	private JSONObject agentGet(int tokenAgent, int agentId) {
		if (tokenAgent != agentId) {
			return error(60011, "no privilege to access/modify contact/party/agent");
		}
		for (JSONObject agent : list("agents")) {
			if (agent.getInteger("agentid") == agentId) {
				JSONObject result = ok();
				agent.forEach((k, v) -> {
					if (!"secret".equals(k)) {
						result.put(k, v);
					}
				});
				return result;
			}
		}
		return error(40056, "invalid agentid");
	}

	/** The department and all below it; every department when id is null. */
	private JSONArray departments(Long id) {
		Set<Long> ids = new LinkedHashSet<>();
		for (JSONObject dept : list("departments")) {
			if (id == null || id.equals(dept.getLong("id"))) {
				ids.add(dept.getLong("id"));
			}
		}
		for (boolean grown = true; grown && id != null;) {
			grown = false;
			for (JSONObject dept : list("departments")) {
				if (ids.contains(dept.getLong("parentid")) && ids.add(dept.getLong("id"))) {
					grown = true;
				}
			}
		}
		JSONArray result = new JSONArray();
		for (JSONObject dept : list("departments")) {
			if (ids.contains(dept.getLong("id"))) {
				result.add(dept);
			}
		}
		return result;
	}

	private JSONObject userList(long deptId, boolean fetchChild) {
		Set<Long> ids = new LinkedHashSet<>();
		if (fetchChild) {
			departments(deptId).forEach(d -> ids.add(((JSONObject) d).getLong("id")));
		} else {
			ids.add(deptId);
		}
		if (ids.isEmpty()) {
			return error(60003, "department not found");
		}
		JSONArray users = new JSONArray();
		for (JSONObject user : list("users")) {
			for (Object d : user.getJSONArray("department")) {
				if (ids.contains(((Number) d).longValue())) {
					users.add(user);
					break;
				}
			}
		}
		return ok().fluentPut("userlist", users);
	}

	private JSONObject menuCreate(int tokenAgent, int agentId, JSONObject menu) {
		if (tokenAgent != agentId) {
			return error(60011, "no privilege to access/modify contact/party/agent");
		}
		JSONArray buttons = menu.getJSONArray("button");
		// Only the count of top-level buttons is checked here; sub_button lists are stored
		// unchecked, whereas WeChat Work also limits each top-level button to five sub-buttons.
		if (buttons == null || buttons.isEmpty() || buttons.size() > 3) {
			return error(40016, "invalid button size");
		}
		menus.put(String.valueOf(agentId), menu);
		return ok();
	}

	private JSONObject messageSend(int tokenAgent, JSONObject msg) {
		if (msg.getInteger("agentid") == null || tokenAgent != msg.getInteger("agentid")) {
			return error(60011, "no privilege to access/modify contact/party/agent");
		}
		String type = msg.getString("msgtype");
		if (msg.getJSONObject(type) == null) {
			return error(41002, "missing " + type);
		}
		List<String> invalid = new ArrayList<>();
		int valid = 0;
		// Only touser is read here, so toparty and totag are ignored: a message addressed only to
		// departments or tags gets 81013 here, whereas WeChat Work accepts those fields as
		// recipients.
		for (String userId : msg.getString("touser") == null ? new String[0] : msg.getString("touser").split("\\|")) {
			if ("@all".equals(userId) || findUser(userId) != null) {
				valid++;
			} else {
				invalid.add(userId);
			}
		}
		if (valid == 0) {
			return error(81013, "user & party & tag all invalid");
		}
		String msgId = UUID.randomUUID().toString().replace("-", "");
		messages.add(msg.fluentPut("msgid", msgId));
		return ok().fluentPut("invaliduser", String.join("|", invalid)).fluentPut("msgid", msgId);
	}

	private void mediaGet(HttpExchange ex, String mediaId) throws IOException {
		for (JSONObject media : list("media")) {
			if (media.getString("media_id").equals(mediaId)) {
				byte[] bytes = Base64.getDecoder().decode(media.getString("base64"));
				ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
				ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + media.getString("filename") + "\"");
				ex.sendResponseHeaders(200, bytes.length);
				try (OutputStream os = ex.getResponseBody()) {
					os.write(bytes);
				}
				return;
			}
		}
		reply(ex, error(40007, "invalid media_id"));
	}

	private JSONObject findUser(String userId) {
		for (JSONObject user : list("users")) {
			if (user.getString("userid").equals(userId)) {
				return user;
			}
		}
		return null;
	}

	private List<JSONObject> list(String key) {
		JSONArray arr = data.getJSONArray(key);
		return arr == null ? new ArrayList<>() : arr.toJavaList(JSONObject.class);
	}

	private static JSONObject ok() {
		return new JSONObject(true).fluentPut("errcode", 0).fluentPut("errmsg", "ok");
	}

	private static JSONObject error(int code, String msg) {
		return new JSONObject(true).fluentPut("errcode", code).fluentPut("errmsg", msg);
	}

	private static void reply(HttpExchange ex, JSONObject json) throws IOException {
		byte[] bytes = json.toJSONString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> map = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
				}
			}
		}
		return map;
	}
}
