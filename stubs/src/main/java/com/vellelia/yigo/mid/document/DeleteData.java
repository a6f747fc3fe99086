// Stand-in for the Yigo platform's DeleteData service: deletes a document by OID between the registered
// DeleteData Pre/Post processes (see DocumentDB).
package com.vellelia.yigo.mid.document;

import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.struct.document.Document;

public class DeleteData {

	private final MetaDataObject metaDataObject;

	private final Long oid;

	public DeleteData(MetaDataObject metaDataObject, Long oid) {
		this.metaDataObject = metaDataObject;
		this.oid = oid;
	}

	public Document delete(DefaultContext ctx) throws Throwable {
		Document doc = DocumentDB.load(ctx, metaDataObject, oid);
		DocumentDB.delete(ctx, metaDataObject, doc);
		return doc;
	}
}
