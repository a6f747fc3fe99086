/*
 * Stand-in (stubs/) for the Yigo platform's SysPara: system parameters kept in the table SYS_SysPara
 * (Code, Value) of the stand-in's own solution. At start the RSA key pair (PublicKey, PrivateKey) is
 * made once and stored there, so what was encrypted with it stays readable after a restart.
 */
package com.vellelia.yigo.mid.para;

import com.vellelia.yes.common.encrypt.RSA;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SysPara {
	private static final SysPara INSTANCE = new SysPara();

	private final Map<String, String> values = new ConcurrentHashMap<>();

	public static SysPara getInstance() {
		return INSTANCE;
	}

	public String get(String key) {
		return values.get(key);
	}

	/**
	 * Reads SYS_SysPara; makes and stores the key pair when it is not there yet (the caller commits).
	 */
	public void load(DefaultContext context) throws Throwable {
		DataTable dt = context.getDBManager().execQuery("select Code, Value from SYS_SysPara");
		values.clear();
		dt.beforeFirst();
		while (dt.next()) {
			values.put(dt.getString("Code"), dt.getString("Value"));
		}
		if (!values.containsKey("PublicKey") || !values.containsKey("PrivateKey")) {
			String[] pair = RSA.newKeyPair();
			put(context, "PublicKey", pair[0]);
			put(context, "PrivateKey", pair[1]);
		}
	}

	private void put(DefaultContext context, String code, String value) throws Throwable {
		context.getDBManager().execPrepareUpdate("delete from SYS_SysPara where Code = ?", code);
		long oid = context.applyNewOID();
		context.getDBManager().execPrepareUpdate("insert into SYS_SysPara (OID, SOID, Code, Value) values (?, ?, ?, ?)",
				oid, oid, code, value);
		values.put(code, value);
	}
}
