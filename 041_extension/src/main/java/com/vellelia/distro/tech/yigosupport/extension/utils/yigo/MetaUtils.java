/*
 * Turns a form's metadata into nested maps for serialisation. The result holds the form's key and
 * caption, its data object key, and a map from table key to table description, each table with its
 * columns. LinkedHashMap is used throughout, so the output keeps the order in which the metadata
 * iterates tables and columns.
 */
package com.vellelia.distro.tech.yigosupport.extension.utils.yigo;

import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.meta.form.MetaForm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Yigo 元数据工具
 */
public class MetaUtils {

	/**
	 * The form's key and caption and the tables of its data object (except ignoreTables), each with
	 * its key, caption, head flag and columns (key, caption, dataType).
	 */
	public static Map<String, Object> wrapDocumentMetaStruct(MetaForm metaForm, List<String> ignoreTables) {
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("key", metaForm.getKey());
		result.put("caption", metaForm.getCaption());
		MetaDataObject dataObject = metaForm.getDataSource().getDataObject();
		result.put("dataObjectKey", dataObject.getKey());
		Map<String, Object> tables = new LinkedHashMap<>();
		for (MetaTable table : dataObject.getTableCollection()) {
			// A null ignoreTables skips nothing, and matching is by exact table key.
			if (null != ignoreTables && ignoreTables.contains(table.getKey())) {
				continue;
			}
			Map<String, Object> t = new LinkedHashMap<>();
			t.put("key", table.getKey());
			t.put("caption", table.getCaption());
			t.put("head", table.isHead());
			List<Map<String, Object>> columns = new ArrayList<>();
			for (MetaColumn col : table) {
				Map<String, Object> c = new LinkedHashMap<>();
				c.put("key", col.getKey());
				c.put("caption", col.getCaption());
				c.put("dataType", col.getDataType());
				columns.add(c);
			}
			t.put("columns", columns);
			// Tables are keyed by their own key, so two tables with the same key would leave only
			// the later one.
			tables.put(table.getKey(), t);
		}
		result.put("tables", tables);
		return result;
	}
}
