// Stand-in for the Yigo platform's MetaDataSource: the data source of a form, a data object given inline or by key.
package com.vellelia.yigo.meta.dataobject;

import com.vellelia.yigo.meta.base.AbstractMetaObject;

public class MetaDataSource extends AbstractMetaObject {

	private String refObjectKey;

	private MetaDataObject dataObject;

	public String getRefObjectKey() {
		return refObjectKey;
	}

	public void setRefObjectKey(String refObjectKey) {
		this.refObjectKey = refObjectKey;
	}

	public MetaDataObject getDataObject() {
		return dataObject;
	}

	public void setDataObject(MetaDataObject dataObject) {
		this.dataObject = dataObject;
	}
}
