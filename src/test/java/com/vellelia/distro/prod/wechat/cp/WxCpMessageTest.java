/*
 * Tests sending WeChat Work messages and the task rows they leave. Each send writes a
 * YC_VXCP_Task4SendMsg row with Status 1 after success and -1 after failure, and Count counts the
 * tries. The sent bodies are read back from the list that stub() records. lastTask takes the
 * highest OID, so it assumes each send adds the newest task row.
 */
package com.vellelia.distro.prod.wechat.cp;

import static com.vellelia.distro.prod.wechat.cp.WxCpTestSupport.AGENT;
import static com.vellelia.distro.prod.wechat.cp.WxCpTestSupport.ext;
import static com.vellelia.distro.prod.wechat.cp.WxCpTestSupport.formula;
import static com.vellelia.distro.prod.wechat.cp.WxCpTestSupport.stub;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.vellelia.app.AbstractAppTest;
import com.vellelia.yes.mid.base.MidGlobalEnv;
import com.vellelia.yigo.mid.scheduler.QuartzManager;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Message tasks (text, text card, by task number, by formula) and the timer that resends
 * the failed ones.
 */
class WxCpMessageTest extends AbstractAppTest {

	@Autowired
	private JdbcTemplate jdbc;

	private Map<String, Object> lastTask() {
		return jdbc.queryForMap("select * from YC_VXCP_Task4SendMsg order by OID desc limit 1");
	}

	private JSONObject lastMessage() throws Exception {
		List<JSONObject> messages = stub().getMessages();
		// Takes the most recently recorded message; get throws if nothing was sent.
		return messages.get(messages.size() - 1);
	}

	@Test
	void textAndCardMessagesAreSentAndRecorded() throws Exception {
		assertEquals("\"消息推送成功\"", ext(rest, "WechatCpExtService", "publishTextMessage", String.valueOf(AGENT), "zhangsan,lisi", "你好").getBody());
		// The comma-separated user list is sent joined by "|".
		assertEquals("zhangsan|lisi", lastMessage().getString("touser"));
		assertEquals("你好", lastMessage().getJSONObject("text").getString("content"));
		assertEquals(1, lastTask().get("Status"));

		ext(rest, "WechatCpExtService", "publishCardTextMessage", String.valueOf(AGENT), "lisi", "标题", "内容", "http://localhost/x");
		JSONObject card = lastMessage().getJSONObject("textcard");
		assertEquals("标题", card.getString("title"));
		assertEquals("内容", card.getString("description"));
		assertEquals("标题", lastTask().get("CardTitle"));
		assertEquals(1, jdbc.queryForObject("select Status from YC_VXCP_SendMsgLog where SOID = ?", Integer.class, lastTask().get("OID")));

		assertEquals("\"消息推送成功\"", formula(rest, "wechat_WechatSupportFormula_publishTextMessage('" + AGENT + "', 'lisi', '公式')").getBody());
		assertEquals("公式", lastMessage().getJSONObject("text").getString("content"));
	}

	@Test
	void failedTaskIsResentByTheTimerAndByNumber() throws Throwable {
		// Sending to user "nobody" fails, which leaves the task with Status -1.
		ext(rest, "WechatCpExtService", "publishTextMessage", String.valueOf(AGENT), "nobody", "重发");
		Object oid = lastTask().get("OID");
		assertEquals(-1, jdbc.queryForObject("select Status from YC_VXCP_Task4SendMsg where OID = ?", Integer.class, oid));

		// still failing: the timer counts the try and keeps the task for the next run
		QuartzManager.getInstance().runNow(MidGlobalEnv.getInstance().getMetaFactory(), "WxCpMsgTaskScheduleJob");
		assertEquals(Map.of("Status", -1, "Count", 1), jdbc.queryForMap("select Status, Count from YC_VXCP_Task4SendMsg where OID = ?", oid));

		// Changing ToUser to a user that exists lets the next timer run succeed and set Status 1.
		jdbc.update("update YC_VXCP_Task4SendMsg set ToUser = 'lisi' where OID = ?", oid);
		QuartzManager.getInstance().runNow(MidGlobalEnv.getInstance().getMetaFactory(), "WxCpMsgTaskScheduleJob");
		assertEquals(1, jdbc.queryForObject("select Status from YC_VXCP_Task4SendMsg where OID = ?", Integer.class, oid));
		assertEquals("重发", lastMessage().getJSONObject("text").getString("content"));

		// Passing the task OID resends that task by number. Count goes from 1 after the first
		// timer run to 2 after the second, and reaches 3 here.
		ext(rest, "WechatCpExtService", "publishTextMessage", ((Number) oid).longValue());
		assertEquals(3, jdbc.queryForObject("select Count from YC_VXCP_Task4SendMsg where OID = ?", Integer.class, oid));
	}
}
