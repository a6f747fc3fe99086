/*
 * Inserts one DS_ReceiveData row describing a processed request, taking its Result and
 * documentNumber from the map returned by the receive step.
 */
package com.vellelia.distro.prod.datasync.yigo.services;

import com.vellelia.yigo.mid.base.DefaultContext;

import java.util.Date;
import java.util.Map;

public class SaveReceiveData{
	
	public void saveReceiveData(DefaultContext context, String requestData, String sendAddress, String busType,Map<String, Object> resultMap, Date date, String targetAddress) throws Throwable {
		// The new OID is also written as SOID, with POID fixed at 0.
		long oid = context.applyNewOID();
		// Both map values are cast to String, so a non-String value throws ClassCastException,
		// while a missing key stores null.
		String result = (String) resultMap.get("result");
		String documentNumber = (String) resultMap.get("documentNumber");
		context.getDBManager().execPrepareUpdate("insert into DS_ReceiveData(oid,soid,POID,RequestData,BusinessType,Result,DealTime,SendAddress,SourceAddress,documentNumber) values(?,?,?,?,?,?,?,?,?,?)",
				oid,oid,0,requestData,busType,result,date,sendAddress,targetAddress,documentNumber);
	}
}
