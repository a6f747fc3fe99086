/*
 * Re-processes stored receive records. For each row of the named table in the context's document,
 * it passes the row's RequestData back through the IReceiveData bean taken from SpringContextUtil.
 * It records the outcome as a new DS_ReceiveData row through SaveReceiveData, then sets the
 * original row's AfreshReceiveResult to success. Each row is committed on its own.
 */
package com.vellelia.distro.prod.datasync.yigo.services;

import com.vellelia.distro.prod.datasync.SpringContextUtil;
import com.vellelia.distro.prod.datasync.common.IReceiveData;
import com.vellelia.distro.tech.yigosupport.extension.base.IStaticMethodByNameExtServiceWrapper;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AfreshReceiveData implements IStaticMethodByNameExtServiceWrapper {

	private static final Logger logger = LoggerFactory.getLogger(AfreshReceiveData.class);

	public static void afreshReceiveData(DefaultContext context, String formkey) throws Throwable {
		IReceiveData receiveData = SpringContextUtil.getIReceiveData();
		Document doc = context.getDocument();
		DataTable dataTable = doc.get(formkey);
		// Rewinds the cursor so the loop starts at the first row.
		dataTable.beforeFirst();
		while (dataTable.next()) {
			Long oid = dataTable.getLong("OID");
			String requestData = dataTable.getString("RequestData");
			String sendAddress = dataTable.getString("SendAddress");
			String businessType = dataTable.getString("BusinessType");
			// The row's SourceAddress is carried into the new record's SourceAddress column, and
			// SendAddress is stored unchanged.
			String targetAddress = dataTable.getString("SourceAddress");
			// This call sits outside the try, so an exception here ends the whole loop rather than
			// being logged.
			Map<String, Object> resultMap = receiveData.receiveData(context, requestData, "Receive");
			Date dealDate = new Date();
			SaveReceiveData sr = new SaveReceiveData();
			try {
				sr.saveReceiveData(context, requestData, sendAddress, businessType, resultMap, dealDate, targetAddress);
				// Runs only when the insert above succeeded. A failure in either step lands in the
				// catch, and the loop moves on to the next row.
				context.getDBManager().execPrepareUpdate("update DS_ReceiveData set AfreshReceiveResult = ? where oid =?","success",oid);
				context.commit();
			} catch (Exception e) {
				logger.error("重新接收数据错误");
			}
			}
		}
	}
