// Stand-in for the Yigo platform's Document: one document (bill) of a data object, its OID, new/delete flags
// and one DataTable per table key (looked up without regard to case), plus free "expand data".
// JSON: {"dataObjectKey", "oid", "isNew", "isDelete", "tables": {tableKey: DataTable.rowsToJSON()}}.
package com.vellelia.yigo.struct.document;

import com.vellelia.yes.mid.base.MidGlobalEnv;
import com.vellelia.yigo.common.json.JSONSerializable;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.tools.document.DocumentUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class Document implements JSONSerializable {

	private MetaDataObject metaDataObject;

	private long oid;

	private boolean isNew;

	private boolean isDelete;

	private final Map<String, DataTable> tables = new LinkedHashMap<String, DataTable>();

	private final Map<String, Object> expandData = new HashMap<String, Object>();

	public Document() {
	}

	public Document(MetaDataObject metaDataObject, long oid) {
		this.metaDataObject = metaDataObject;
		this.oid = oid;
	}

	public MetaDataObject getMetaDataObject() {
		return metaDataObject;
	}

	public long getOID() {
		return oid;
	}

	public void setOID(long oid) {
		this.oid = oid;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew() {
		this.isNew = true;
	}

	public void setModified() {
		this.isNew = false;
	}

	public boolean isDelete() {
		return isDelete;
	}

	public void setDelete() {
		this.isDelete = true;
	}

	private String realKey(String key) {
		for (String k : tables.keySet()) {
			if (k.equalsIgnoreCase(key)) {
				return k;
			}
		}
		return key;
	}

	public DataTable get(String tableKey) {
		return tables.get(realKey(tableKey));
	}

	public void put(String tableKey, DataTable table) {
		tables.remove(realKey(tableKey));
		if (null == table.getKey()) {
			table.setKey(tableKey);
		}
		tables.put(tableKey, table);
	}

	public DataTable remove(String tableKey) {
		return tables.remove(realKey(tableKey));
	}

	public int size() {
		return tables.size();
	}

	public Map<String, DataTable> getTables() {
		return tables;
	}

	public void putExpandData(String key, Object value) {
		expandData.put(key, value);
	}

	public Object getExpandData(String key) {
		return expandData.get(key);
	}

	@Override
	public JSONObject toJSON() {
		JSONObject o = new JSONObject();
		o.put("dataObjectKey", null == metaDataObject ? JSONObject.NULL : metaDataObject.getKey());
		o.put("oid", oid);
		o.put("isNew", isNew);
		o.put("isDelete", isDelete);
		JSONObject t = new JSONObject();
		for (Map.Entry<String, DataTable> e : tables.entrySet()) {
			t.put(e.getKey(), e.getValue().rowsToJSON());
		}
		o.put("tables", t);
		return o;
	}

	/** Fills this (empty) document from toJSON's form; the data object comes from the loaded meta. */
	@Override
	public void fromJSON(JSONObject o) {
		metaDataObject = MidGlobalEnv.getInstance().getMetaFactory().getDataObject(o.getString("dataObjectKey"));
		if (null == metaDataObject) {
			throw new IllegalArgumentException("Data object '" + o.getString("dataObjectKey") + "' not found.");
		}
		oid = o.optLong("oid", -1L);
		isNew = o.optBoolean("isNew", false);
		isDelete = o.optBoolean("isDelete", false);
		tables.clear();
		JSONObject t = o.optJSONObject("tables");
		for (MetaTable mt : metaDataObject.getTableCollection()) {
			DataTable dt = DocumentUtil.newDataTable(mt);
			for (String k : null == t ? new java.util.HashSet<String>() : t.keySet()) {
				if (k.equalsIgnoreCase(mt.getKey())) {
					dt.rowsFromJSON(t.getJSONArray(k));
				}
			}
			tables.put(mt.getKey(), dt);
		}
	}
}
