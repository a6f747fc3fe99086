/*
 * Queues outbound sync records by inserting rows into DS_DataSync with Status 0 and committing.
 * Two public entry points feed the shared protected insert. saveSyncData parses a JSON payload
 * into its fields. feedBackSyncData turns each row of a named table in the context's document into
 * a Feedback record. That record's request data is a JSON object holding the row's Result as
 * feedbackmsg and its original RequestData.
 */
package com.vellelia.distro.prod.datasync.yigo.services;

import com.alibaba.fastjson.JSONObject;
import com.vellelia.distro.tech.yigosupport.extension.base.IStaticMethodByNameExtServiceWrapper;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SaveSyncData implements IStaticMethodByNameExtServiceWrapper {

	/**
	 * Unpacks a JSON string with lower-case keys into one DS_DataSync row; absent keys are stored
	 * as null, absent sendtime and sendcount as 0 (send at any time, up to the configured count),
	 * since SendDataUtil reads both as int.
	 */
	public static void saveSyncData(DefaultContext context, String data) throws Throwable {
		JSONObject jsonObject = JSONObject.parseObject(data);
		String requestData = jsonObject.getString("requestdata");
		String targetAddress = jsonObject.getString("targetaddress");
		String sourceAddress = jsonObject.getString("sourceaddress");
		String businessType = jsonObject.getString("businesstype");
		String receiveType = jsonObject.getString("receivetype");
		// getIntValue returns 0 for a missing or null key, so these boxed values are never null.
		Integer sendTime = jsonObject.getIntValue("sendtime");
		Integer sendCount = jsonObject.getIntValue("sendcount");
		String documentNumber = jsonObject.getString("documentnumber");
		saveSyncData(context, requestData, targetAddress, sourceAddress, businessType, receiveType, sendTime,
				sendCount, documentNumber);
	}

	public static void feedBackSyncData(DefaultContext context, String formkey) throws Throwable {
		Document doc = context.getDocument();
		DataTable dataTable = doc.get(formkey);
		// Rewinds the cursor so every row of the table is visited.
		dataTable.beforeFirst();
		while (dataTable.next()) {
			String requestData = dataTable.getString("RequestData");
			// The row's SendAddress becomes the feedback's TargetAddress, while its SourceAddress
			// stays the SourceAddress.
			String targetAddress = dataTable.getString("SendAddress");
			String businessType = dataTable.getString("BusinessType");
			String sourceAddress = dataTable.getString("SourceAddress");
			String documentNumber = dataTable.getString("documentNumber");
			String result = dataTable.getString("Result");
			Map<String, String> map = new HashMap<>();
			map.put("feedbackmsg", result);
			map.put("requestdata", requestData);
			String jsonString = JSONObject.toJSONString(map);
			// Feedback records are always queued with sendTime 0 and sendCount 5.
			saveSyncData(context, jsonString, targetAddress, sourceAddress, businessType, "Feedback", 0, 5,
					documentNumber);
		}
	}

	protected static void saveSyncData(DefaultContext context, String requestData, String targetAddress,
			String sourceAddress, String businessType, String receiveType, Integer sendTime, Integer sendCount,
			String documentNumber) throws Throwable {
		// The new OID is reused as SOID.
		Long oid = context.applyNewOID();
		// 数据同步表
		context.getDBManager().execPrepareUpdate(
				"insert into DS_DataSync(OID,SOID,requestData,createTime,TargetAddress,SourceAddress,BusinessType,ReceiveType,sendTime,Status,SendCount,documentNumber) values(?,?,?,?,?,?,?,?,?,?,?,?)",
				oid, oid, requestData, new Date(), targetAddress, sourceAddress, businessType, receiveType, sendTime,
				0, sendCount, documentNumber);
		// The commit follows every insert, so when feedBackSyncData fails partway through, the
		// rows already inserted remain committed.
		context.commit();
	}
}
