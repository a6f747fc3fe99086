// Stand-in for the Yigo platform's MetaComponent: a component of a form (control type: 200 button, 206 dictionary),
// bound to a table column, with its properties.
package com.vellelia.yigo.meta.form.component;

import com.vellelia.yigo.meta.base.AbstractMetaObject;
import com.vellelia.yigo.meta.base.KeyPairCompositeObject;

public class MetaComponent extends KeyPairCompositeObject {

	private int controlType;

	private String tableKey;

	private String columnKey;

	private AbstractMetaObject properties;

	public int getControlType() {
		return controlType;
	}

	public void setControlType(int controlType) {
		this.controlType = controlType;
	}

	public String getTableKey() {
		return tableKey;
	}

	public void setTableKey(String tableKey) {
		this.tableKey = tableKey;
	}

	public String getColumnKey() {
		return columnKey;
	}

	public void setColumnKey(String columnKey) {
		this.columnKey = columnKey;
	}

	public AbstractMetaObject getProperties() {
		return properties;
	}

	public void setProperties(AbstractMetaObject properties) {
		this.properties = properties;
	}
}
