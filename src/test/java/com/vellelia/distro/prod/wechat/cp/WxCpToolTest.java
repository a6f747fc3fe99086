/*
 * Exercises the WeChat Work routes of the running program against the API stub from
 * WxCpTestSupport. It covers three areas: the JS-SDK signature, reached both as plain routes and
 * through the meta service GetWXConfigInfo; the form list and column lookups used by the message
 * settings; and the saving of a WeChat media file as an attachment, which is then read back and
 * listed. Every test except the form-list one calls stub() first, so the program's WeChat calls
 * reach a listening stub. The form-list test reaches the stub through WxCpTestSupport.ext.
 */
package com.vellelia.distro.prod.wechat.cp;

import static com.vellelia.app.AppTestSupport.loginAdmin;
import static com.vellelia.app.AppTestSupport.servlet;
import static com.vellelia.distro.prod.wechat.cp.WxCpTestSupport.AGENT;
import static com.vellelia.distro.prod.wechat.cp.WxCpTestSupport.stub;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.vellelia.app.AbstractAppTest;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * JS-SDK signatures (routes and meta service GetWXConfigInfo) and the WeChat media and
 * attachment routes.
 */
class WxCpToolTest extends AbstractAppTest {

	@Test
	void jsapiSignsTheCallingPage() throws Exception {
		stub();
		HttpHeaders headers = new HttpHeaders();
		// The GET route signs the page named by the Referer header, so the expected url is that
		// header value with its query string intact.
		headers.set("Referer", "http://localhost/wx_cp_m_home.html?formkey=F");
		JSONObject sig = JSON.parseObject(rest.exchange("/wechat/cp/jsapi/" + AGENT, HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody());
		assertEquals("http://localhost/wx_cp_m_home.html?formkey=F", sig.getString("url"));
		// Only the length is checked, because the signature's value is not fixed by the test; 40
		// characters is the length of a hex SHA-1 digest.
		assertEquals(40, sig.getString("signature").length());
		// The posturl form of the route takes the page from the url query parameter instead of
		// from the Referer.
		JSONObject posted = JSON.parseObject(rest.getForObject("/wechat/cp/jsapi/posturl/{a}?url={u}", String.class, AGENT, "http://localhost/p"));
		assertEquals("http://localhost/p", posted.getString("url"));
		// The appId is the corp id that the stub serves from its data file.
		assertEquals("wwstubcorp", posted.getString("appId"));

		// Returns the same signature through /servlet, as the meta service GetWXConfigInfo called
		// by InvokeExtService, which needs an admin session.
		JSONObject config = JSON.parseObject(servlet(rest, "clientID", loginAdmin(rest), "service", "InvokeExtService", "extSvcName", "GetWXConfigInfo",
				"agentId", String.valueOf(AGENT), "url", "http://localhost/p").getBody());
		assertEquals("wwstubcorp", config.getString("appId"));
		assertEquals(40, config.getString("signature").length());
	}

	@Test
	void formListAndColumnsForTheMessageSettings() throws Exception {
		String cid = loginAdmin(rest);
		// Asks for the forms whose name matches "匹配" for FormKey vxcp_user. Exactly one,
		// YC_VXCP_UserMatch, is expected, and the whole list is printed if the count differs.
		JSONArray forms = JSON.parseArray(servlet(rest, "clientID", cid, "service", "InvokeMidProcess", "key", "ShowFormItemsData",
				"FormKey", "vxcp_user", "FormName", "匹配").getBody());
		assertEquals(1, forms.size(), forms.toJSONString());
		assertEquals("YC_VXCP_UserMatch", forms.getJSONObject(0).getJSONObject("values").getString("FormKey_LV"));

		// getMainColumns returns column keys in the form "table.column". The test checks that the
		// head table's Code column is offered and that no OID column is.
		JSONArray columns = JSON.parseArray(WxCpTestSupport.ext(rest, "WechatCpExtService", "getMainColumns", "V_YC_VXCP_Dept").getBody());
		assertTrue(columns.stream().anyMatch(c -> "YC_VXCP_Dept_H.Code".equals(((JSONObject) c).getJSONObject("values").getString("key"))));
		assertTrue(columns.stream().noneMatch(c -> ((JSONObject) c).getJSONObject("values").getString("key").endsWith(".OID")));
	}

	@Test
	void mediaIsSavedListedAndRead() throws Exception {
		stub();
		// Saves the stub's media "media-hello" as an attachment of V_YC_VXCP_User, object 7. The
		// response's data is the stored file path, which every read below uses.
		JSONObject saved = JSON.parseObject(rest.getForObject("/wechat/cp/media/save/{a}?mediaId=media-hello&area=V_YC_VXCP_User&oid=7", String.class, AGENT));
		assertTrue(saved.getBooleanValue("success"));
		String path = saved.getString("data");

		JSONObject loaded = JSON.parseObject(rest.getForObject("/wechat/cp/loadFile?formKey=V_YC_VXCP_User&filePath={p}", String.class, path));
		// byteSize equals the UTF-8 length of the stub's text only if its bytes were stored
		// unchanged.
		assertEquals("你好, 企业微信".getBytes(StandardCharsets.UTF_8).length, loaded.getJSONObject("data").getIntValue("byteSize"));
		// getFileStream returns the raw file, which is decoded here to compare the content itself.
		byte[] bytes = rest.getForObject("/wechat/cp/getFileStream?formKey=V_YC_VXCP_User&filePath={p}", byte[].class, path);
		assertEquals("你好, 企业微信", new String(bytes, StandardCharsets.UTF_8));

		// The listing filters on the name fragment "hello" for the form key VXCP_User and returns
		// a page whose own data array holds the files.
		JSONObject page = JSON.parseObject(rest.getForObject("/wechat/cp/getWxReportList?pageNo=1&pageSize=100&fileName=hello&formKey=VXCP_User", String.class))
				.getJSONObject("data");
		JSONArray files = page.getJSONArray("data");
		assertTrue(files.stream().anyMatch(f -> path.equals(((JSONObject) f).getString("filePath"))), files.toJSONString());
		// totalCount counts every match, so it can never be below the number of rows on this page.
		assertTrue(page.getIntValue("totalCount") >= files.size());
		// With no paging parameters and a name that nothing matches, the total is 0.
		assertEquals(0, JSON.parseObject(rest.getForObject("/wechat/cp/getWxReportList?fileName=no-such-file", String.class))
				.getJSONObject("data").getIntValue("totalCount"));

		// an unknown media id is refused by WeChat
		assertEquals(500, rest.getForEntity("/wechat/cp/media/save/{a}?mediaId=none&area=V_YC_VXCP_User&oid=7", String.class, AGENT).getStatusCodeValue());
	}
}
