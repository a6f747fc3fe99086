// Stand-in for the Yigo platform's LoadData: loads the document of a data object by OID.
package com.vellelia.yigo.mid.document;

import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.struct.document.Document;

public class LoadData {

	private final String dataObjectKey;

	private final Long oid;

	public LoadData(String dataObjectKey, Long oid) {
		this.dataObjectKey = dataObjectKey;
		this.oid = oid;
	}

	public Document load(DefaultContext ctx, Object unused) throws Throwable {
		return DocumentDB.load(ctx, ctx.getVE().getMetaFactory().getDataObject(dataObjectKey), oid);
	}
}
