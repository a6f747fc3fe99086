/*
 * Tests the data sync path: rows are queued in DS_DataSync, sent to this same server's
 * /receiveData, and what arrives is recorded in DS_ReceiveData. Each test uses a random document
 * number, so its rows can be found by DocumentNumber without meeting rows from other tests. The
 * queue helper calls SYNCDATA_SaveSyncData with the local address as both source and target, then
 * reads the stored row back. sendData or the QuartzSendData job then delivers it, and the tests
 * check Status, FailureCount, the answers in DS_datasync_d and the received row.
 */
package com.vellelia.distro.prod.datasync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.vellelia.app.AbstractAppTest;
import com.vellelia.app.AppTestSupport;
import com.vellelia.yes.mid.base.MidGlobalEnv;
import com.vellelia.yigo.mid.scheduler.QuartzManager;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.MultiValueMap;

/**
 * Data sync: the program posts to its own /receiveData (vellelia.datasync.cfg.* in the test
 * settings), so a row queued by SYNCDATA_SaveSyncData arrives through SYNCDATA_SendDataService (or the
 * timer job QuartzSendData) as a DS_ReceiveData row.
 */
class DataSyncTest extends AbstractAppTest {

	@Autowired
	private JdbcTemplate jdbc;

	@Autowired
	private QuartzJobConfig quartzJobConfig;

	@Value("${server.port}")
	private int port;

	/**
	 * The base URL comes from the injected server port, so the server sends to itself; the same
	 * value is later expected as the received row's SendAddress.
	 */
	private String self() {
		return "http://127.0.0.1:" + port;
	}

	/**
	 * Fails the test unless the status is 200, putting the body in the failure message, and
	 * returns the body so callers can parse it.
	 */
	private String service(String svc, String... nameValues) {
		ResponseEntity<String> resp = AppTestSupport.extService(rest, svc, nameValues);
		assertEquals(200, resp.getStatusCodeValue(), resp.getBody());
		return resp.getBody();
	}

	/** queues one row through SYNCDATA_SaveSyncData and returns its DS_DataSync row */
	private Map<String, Object> queue(String requestData, String documentNumber, int sendCount) {
		JSONObject data = new JSONObject();
		data.put("requestdata", requestData);
		data.put("targetaddress", self());
		data.put("sourceaddress", self());
		data.put("businesstype", "Order");
		data.put("receivetype", "Receive");
		if (sendCount > 0) { // without sendtime/sendcount a row goes at any time, up to failureCount tries
			data.put("sendtime", 0);
			data.put("sendcount", sendCount);
		}
		data.put("documentnumber", documentNumber);
		// The args parameter is a JSON array holding one string, which is the row's own JSON, so
		// the row data is serialised twice.
		service("SYNCDATA_SaveSyncData", "cmd", "saveSyncData", "args", JSON.toJSONString(new Object[] { data.toJSONString() }));
		// Reading the row back relies on the document number being unique: queryForMap throws if
		// no row or several rows match.
		return row(documentNumber);
	}

	private Map<String, Object> row(String documentNumber) {
		return jdbc.queryForMap("select * from DS_DataSync where DocumentNumber = ?", documentNumber);
	}

	private void sendData() {
		service("SYNCDATA_SendDataService", "cmd", "sendData");
	}

	@Test
	void queuedRowArrivesUnchangedAtReceiveData() {
		String dn = UUID.randomUUID().toString();
		// The text mixes &, +, %20, = and non-ASCII characters, so any encoding or decoding slip
		// on the way would make the stored RequestData differ from the payload.
		String payload = "{\"documentNumber\":\"" + dn + "\",\"text\":\"a&b+c%20d=e 100% 中文\"}";
		Map<String, Object> queued = queue(payload, dn, 0);
		// A freshly queued row has Status 0 and FailureCount 0, meaning it is not yet sent.
		assertEquals(0, queued.get("Status"));
		assertEquals(0, queued.get("FailureCount"));
		// a row before it whose target is not a configured address is passed over
		jdbc.update("insert into DS_DataSync (OID, SOID, Status, FailureCount, SendTime, SendCount, TargetAddress, SourceAddress, DocumentNumber) "
				+ "values (-1, -1, 0, 0, 0, 0, 'http://127.0.0.2:9', ?, ?)", self(), dn + "-elsewhere");
		// The extra row with OID -1 is deleted in finally, so a failing send does not leave it
		// behind for later tests.
		try {
			sendData();
		} finally {
			jdbc.update("delete from DS_DataSync where OID = -1");
		}

		// After delivery the row's Status is 1, and the sender has written an answer into
		// DS_datasync_d whose SOID is the queued row's OID.
		assertEquals(1, row(dn).get("Status"));
		Map<String, Object> received = jdbc.queryForMap("select * from DS_ReceiveData where DocumentNumber = ?", dn);
		assertEquals(payload, received.get("RequestData"));
		assertEquals("success", received.get("Result"));
		assertEquals("Order", received.get("BusinessType"));
		assertEquals(self(), received.get("SendAddress"));
		assertEquals("发送成功", jdbc.queryForObject("select ResponseData from DS_datasync_d where SOID = ?", String.class,
				queued.get("OID")));
	}

	@Test
	void failedDeliveryIsCountedUpToTheRowsSendCount() {
		String dn = UUID.randomUUID().toString();
		// With sendCount 2 and a payload that is not JSON, each try fails; after three sendData
		// calls FailureCount stays at 2 and there are exactly 2 answers, so the third call passed
		// the row over.
		Object oid = queue("not json", dn, 2).get("OID");
		sendData();
		sendData();
		sendData();

		assertEquals(0, row(dn).get("Status"));
		assertEquals(2, row(dn).get("FailureCount"));
		List<String> answers = jdbc.queryForList("select ResponseData from DS_datasync_d where SOID = ?", String.class, oid);
		assertEquals(2, answers.size());
		// The first stored answer must differ from the text that a successful send writes.
		assertTrue(!answers.get(0).equals("发送成功"), answers.get(0));
	}

	@Test
	void receiveDataRefusesAnUnknownSender() {
		String payload = "{\"from\":\"" + UUID.randomUUID() + "\"}";
		MultiValueMap<String, String> form = AppTestSupport.form("requestData", payload, "sendAddress",
				"http://127.0.0.2:9", "targetAddress", self(), "businessType", "Order", "receiveType", "Receive");
		assertEquals(500, rest.postForEntity("/receiveData", form, String.class).getStatusCodeValue());
		assertEquals(0, jdbc.queryForObject("select count(*) from DS_ReceiveData where RequestData = ?", Integer.class, payload));

		form.set("sendAddress", self());
		JSONObject answer = JSON.parseObject(rest.postForObject("/receiveData", form, String.class));
		assertEquals(true, answer.getBoolean("success"));
		assertEquals(1, jdbc.queryForObject("select count(*) from DS_ReceiveData where RequestData = ?", Integer.class, payload));
	}

	@Test
	void timerJobSendsOnlyInExecuteModel() throws Throwable {
		String dn = UUID.randomUUID().toString();
		queue("{\"documentNumber\":\"" + dn + "\"}", dn, 0);
		// With executeModel false the job runs but leaves Status 0; it sends only after the flag
		// is set. The flag is reset in finally because the config bean is shared by all tests.
		QuartzManager.getInstance().runNow(MidGlobalEnv.getInstance().getMetaFactory(), "QuartzSendData");
		assertEquals(0, row(dn).get("Status"));
		try {
			quartzJobConfig.setExecuteModel(true);
			QuartzManager.getInstance().runNow(MidGlobalEnv.getInstance().getMetaFactory(), "QuartzSendData");
		} finally {
			quartzJobConfig.setExecuteModel(false);
		}
		assertEquals(1, row(dn).get("Status"));
	}

	@Test
	void receivedRowIsReceivedAgainAndFedBack() {
		String dn = UUID.randomUUID().toString();
		queue("{\"documentNumber\":\"" + dn + "\"}", dn, 0);
		sendData();
		// The OID is read as a Long and turned into a String, because the services take their
		// parameters as strings.
		String oid = String.valueOf(jdbc.queryForObject("select OID from DS_ReceiveData where DocumentNumber = ?", Long.class, dn));
		String onForm = JSON.toJSONString(new Object[] { "DS_ReceiveData" });

		// afreshReceiveData stores a second DS_ReceiveData row for the same document and writes
		// "success" into the original row's AfreshReceiveResult.
		service("SYNCDATA_AfreshReceiveData", "cmd", "afreshReceiveData", "formKey", "DS_ReceiveData", "oid", oid, "args", onForm);
		assertEquals(2, jdbc.queryForObject("select count(*) from DS_ReceiveData where DocumentNumber = ?", Integer.class, dn));
		assertEquals("success", jdbc.queryForObject("select AfreshReceiveResult from DS_ReceiveData where OID = ?", String.class, oid));

		// feedBackSyncData queues a DS_DataSync row with ReceiveType Feedback aimed back at the
		// sender; its RequestData JSON carries the result as feedbackmsg.
		service("SYNCDATA_SaveSyncData", "cmd", "feedBackSyncData", "formKey", "DS_ReceiveData", "oid", oid, "args", onForm);
		Map<String, Object> feedback = jdbc.queryForMap("select * from DS_DataSync where ReceiveType = ? and DocumentNumber = ?",
				"Feedback", dn);
		assertEquals(self(), feedback.get("TargetAddress"));
		assertEquals("success", JSON.parseObject((String) feedback.get("RequestData")).getString("feedbackmsg"));
	}
}
