// Stand-in for the Yigo platform's MetaDictProperties: properties of a dictionary component or grid cell.
package com.vellelia.yigo.meta.form.component.control.properties;

import com.vellelia.yigo.meta.base.AbstractMetaObject;

public class MetaDictProperties extends AbstractMetaObject {

	private String itemKey;

	public String getItemKey() {
		return itemKey;
	}

	public void setItemKey(String itemKey) {
		this.itemKey = itemKey;
	}
}
