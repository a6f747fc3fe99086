// Stand-in for the Yigo platform's DocumentUtil: new empty documents and tables shaped by the meta.
package com.vellelia.yigo.tools.document;

import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.struct.datatable.ColumnInfo;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

public class DocumentUtil {

	/** A new document (OID -1, flagged new) with one empty table per meta table; each head table has one new row. */
	public static Document newDocument(MetaDataObject metaDataObject) {
		Document doc = emptyDocument(metaDataObject, -1L);
		doc.setNew();
		for (MetaTable t : metaDataObject.getTableCollection()) {
			if (t.isHead()) {
				doc.get(t.getKey()).append();
			}
		}
		return doc;
	}

	/** A document with one empty table (no rows) per meta table. */
	public static Document emptyDocument(MetaDataObject metaDataObject, long oid) {
		Document doc = new Document(metaDataObject, oid);
		for (MetaTable t : metaDataObject.getTableCollection()) {
			doc.put(t.getKey(), newDataTable(t));
		}
		return doc;
	}

	/** An empty table with the columns of the meta table. */
	public static DataTable newDataTable(MetaTable table) {
		DataTable dt = new DataTable(table.getKey());
		for (MetaColumn c : table) {
			dt.getMetaData().addColumn(new ColumnInfo(c.getKey(), c.getDataType()));
		}
		return dt;
	}
}
