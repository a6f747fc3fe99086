// Stand-in for the Yigo platform's MetaColumn: one column of a data object's table (type code as in ColumnInfo).
package com.vellelia.yigo.meta.dataobject;

import com.vellelia.yigo.meta.base.KeyPairCompositeObject;

public class MetaColumn extends KeyPairCompositeObject {

	private int dataType = 1002;

	private int length = 255;

	private int precision = 16;

	private int scale = 2;

	private String defaultValue;

	private boolean persist = true;

	private MetaTable table;

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public boolean isPersist() {
		return persist;
	}

	public void setPersist(boolean persist) {
		this.persist = persist;
	}

	public MetaTable getTable() {
		return table;
	}

	public void setTable(MetaTable table) {
		this.table = table;
	}
}
