// Stand-in for the Yigo platform's MetaGridCell: a cell of a form's grid (cell type as MetaComponent's control type),
// bound to a column of the grid's table, with its properties.
package com.vellelia.yigo.meta.form.component.grid;

import com.vellelia.yigo.meta.base.AbstractMetaObject;
import com.vellelia.yigo.meta.base.KeyPairCompositeObject;

public class MetaGridCell extends KeyPairCompositeObject {

	private int cellType;

	private String tableKey;

	private String columnKey;

	private AbstractMetaObject properties;

	public int getCellType() {
		return cellType;
	}

	public void setCellType(int cellType) {
		this.cellType = cellType;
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
