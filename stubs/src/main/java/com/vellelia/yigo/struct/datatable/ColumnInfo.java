// Stand-in for the Yigo platform's ColumnInfo: key and data type of one DataTable column.
// Data type codes: 1000 none, 1001 int, 1002 string, 1003 date, 1004 datetime, 1005 numeric (BigDecimal),
// 1006 binary, 1007 boolean, 1008 text (long string), 1010 long.
package com.vellelia.yigo.struct.datatable;

public class ColumnInfo {

	private final String columnKey;

	private final int dataType;

	public ColumnInfo(String columnKey, int dataType) {
		this.columnKey = columnKey;
		this.dataType = dataType;
	}

	public String getColumnKey() {
		return columnKey;
	}

	public int getDataType() {
		return dataType;
	}
}
