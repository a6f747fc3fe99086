// Stand-in for the Yigo platform's SaveData service: saves a document over JDBC between the registered
// SaveData Pre/Post processes (see DocumentDB).
package com.vellelia.yigo.mid.document;

import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.struct.document.Document;

public class SaveData {

	private final MetaDataObject metaDataObject;

	private final Document document;

	public SaveData(MetaDataObject metaDataObject, Object unused, Document document) {
		this.metaDataObject = metaDataObject;
		this.document = document;
	}

	public Document save(DefaultContext ctx) throws Throwable {
		DocumentDB.save(ctx, metaDataObject, document);
		return document;
	}
}
