// Stand-in for the Yigo platform's DataTransferService (DEE import/save). The JSON is an array of records, one
// document each: the head table's columns at the top level, each detail table as an array of row objects under
// its table key, and the settings as keys of the record (detail settings as keys of each detail row):
//   mule.adapter.formkey, mule.adapter.thing-name (data object; default: the form's), mule.adapter.op-plan
//   (insert | update | insert-or-update (default) | delete), mule.adapter.id-fields (head columns, comma-separated,
//   that find the existing document; an "OID" value finds it too), mule.adapter.return-fields (default OID),
//   mule.adapter.auto-delete-unknown-detail (detail table keys or "*": existing detail rows that no row of the
//   record matches are deleted); per detail row: mule.adapter.op-plan, mule.adapter.id-fields (match by OID otherwise).
// Each record is mapped onto a new or loaded document of the data object and saved (or deleted) over JDBC,
// running the SaveData/DeleteData processes. The result holds, per record, an object with the return fields.
// transType 1 (import) and 0 (save) are handled alike.
package com.vellelia.yes.dts;

import com.vellelia.yes.dts.data.DTSDataProvider;
import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.meta.factory.IMetaFactory;
import com.vellelia.yigo.meta.form.MetaForm;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.mid.document.DocumentDB;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;
import com.vellelia.yigo.tools.document.DocumentUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataTransferService {

	private static final String P = "mule.adapter.";

	public static Object multiDataTransfer(DefaultContext ctx, DTSDataProvider provider, String json, int transType) throws Throwable {
		JSONArray records = new JSONArray(json);
		JSONArray result = new JSONArray();
		for (int i = 0; i < records.length(); i++) {
			result.put(transfer(new DefaultContext(ctx), records.getJSONObject(i)));
		}
		return result;
	}

	private static List<String> list(JSONObject o, String setting) {
		String v = o.optString(P + setting, "").trim();
		List<String> result = new ArrayList<String>();
		for (String s : v.split(",")) {
			if (!s.trim().isEmpty()) {
				result.add(s.trim());
			}
		}
		return result;
	}

	private static Object value(JSONObject o, String key) {
		for (String k : o.keySet()) {
			if (k.equalsIgnoreCase(key)) {
				Object v = o.get(k);
				return JSONObject.NULL.equals(v) ? null : v;
			}
		}
		return null;
	}

	private static boolean has(JSONObject o, String key) {
		for (String k : o.keySet()) {
			if (k.equalsIgnoreCase(key)) {
				return true;
			}
		}
		return false;
	}

	private static JSONObject transfer(DefaultContext ctx, JSONObject rec) throws Throwable {
		IMetaFactory mf = ctx.getVE().getMetaFactory();
		String formKey = rec.optString(P + "formkey", null);
		String thing = rec.optString(P + "thing-name", null);
		MetaDataObject mdo = null;
		if (null != thing && !thing.isEmpty()) {
			mdo = mf.getDataObject(thing);
		} else if (null != formKey) {
			MetaForm form = mf.getMetaForm(formKey);
			mdo = null == form || null == form.getDataSource() ? null : form.getDataSource().getDataObject();
		}
		if (null == mdo) {
			throw new IllegalArgumentException("DEE: data object not found (formkey='" + formKey + "', thing-name='" + thing + "').");
		}
		if (null != formKey && !formKey.isEmpty()) {
			ctx.setFormKey(formKey);
		}
		MetaTable head = mdo.getMainTable();
		String opPlan = rec.optString(P + "op-plan", "insert-or-update");

		Long oid = findOid(ctx.getDBManager(), head, rec, list(rec, "id-fields"));
		if ("insert".equals(opPlan) && null != oid) {
			throw new IllegalStateException("DEE: document of '" + mdo.getKey() + "' exists already (OID " + oid + ").");
		}
		if (("update".equals(opPlan) || "delete".equals(opPlan)) && null == oid) {
			throw new IllegalStateException("DEE: document of '" + mdo.getKey() + "' not found for " + opPlan + ".");
		}
		Document doc = null == oid ? DocumentUtil.newDocument(mdo) : DocumentDB.load(ctx, mdo, oid);
		if ("delete".equals(opPlan)) {
			DocumentDB.delete(ctx, mdo, doc);
		} else {
			fillRow(doc.get(head.getKey()), 0, head, rec);
			List<String> autoDelete = list(rec, "auto-delete-unknown-detail");
			for (MetaTable t : mdo.getTableCollection()) {
				Object rows = value(rec, t.getKey());
				if (t != head && rows instanceof JSONArray) {
					fillDetail(doc.get(t.getKey()), t, (JSONArray) rows, autoDelete.contains("*") || autoDelete.contains(t.getKey()));
				}
			}
			DocumentDB.save(ctx, mdo, doc);
		}
		JSONObject r = new JSONObject();
		List<String> returns = list(rec, "return-fields");
		for (String f : returns.isEmpty() ? Arrays.asList("OID") : returns) {
			DataTable dt = doc.get(head.getKey());
			Object v = "OID".equalsIgnoreCase(f) ? doc.getOID() : dt.size() > 0 ? dt.getObject(0, f) : null;
			r.put(f, null == v ? JSONObject.NULL : v);
		}
		return r;
	}

	private static Long findOid(IDBManager dbm, MetaTable head, JSONObject rec, List<String> idFields) throws Throwable {
		Object oid = value(rec, "OID");
		if (null != oid && Long.parseLong(oid.toString()) > 0) {
			return Long.parseLong(oid.toString());
		}
		if (idFields.isEmpty()) {
			return null;
		}
		List<String> conds = new ArrayList<String>();
		List<Object> args = new ArrayList<Object>();
		for (String f : idFields) {
			conds.add(DocumentDB.q(dbm, f) + " = ?");
			args.add(value(rec, f));
		}
		DataTable dt = dbm.execPrepareQuery("SELECT " + DocumentDB.q(dbm, "OID") + " FROM " + DocumentDB.q(dbm, head.getBindingDBTableName())
				+ " WHERE " + String.join(" AND ", conds), args);
		return dt.size() > 0 ? dt.getLong(0, "OID") : null;
	}

	private static void fillRow(DataTable dt, int row, MetaTable t, JSONObject o) {
		for (MetaColumn c : t) {
			String k = c.getKey();
			if (!"OID".equalsIgnoreCase(k) && !"SOID".equalsIgnoreCase(k) && has(o, k)) {
				dt.setObject(row, k, value(o, k));
			}
		}
	}

	private static void fillDetail(DataTable dt, MetaTable t, JSONArray rows, boolean autoDelete) {
		int existing = dt.size();
		Set<Integer> matched = new HashSet<Integer>();
		Set<Integer> toDelete = new HashSet<Integer>();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject o = rows.getJSONObject(i);
			List<String> idFields = list(o, "id-fields");
			if (idFields.isEmpty()) {
				idFields = Arrays.asList("OID");
			}
			int row = -1;
			for (int r = 0; r < existing && row < 0; r++) {
				boolean all = true;
				for (String f : idFields) {
					Object v = value(o, f);
					all &= null != v && v.toString().equals(String.valueOf(dt.getObject(r, f)));
				}
				row = all ? r : -1;
			}
			if ("delete".equals(o.optString(P + "op-plan"))) {
				if (row >= 0) {
					toDelete.add(row);
				}
				continue;
			}
			if (row < 0) {
				row = dt.append();
			} else {
				matched.add(row);
			}
			fillRow(dt, row, t, o);
		}
		for (int r = existing - 1; r >= 0; r--) {
			if (toDelete.contains(r) || (autoDelete && !matched.contains(r))) {
				dt.delete(r);
			}
		}
	}
}
