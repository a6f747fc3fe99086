// Stand-in for the Yigo platform's DataTableMetaData: the columns of a DataTable, found by key without regard to case.
package com.vellelia.yigo.struct.datatable;

import java.util.ArrayList;
import java.util.List;

public class DataTableMetaData {

	private final List<ColumnInfo> columns = new ArrayList<ColumnInfo>();

	public void addColumn(ColumnInfo column) {
		columns.add(column);
	}

	public int getColumnCount() {
		return columns.size();
	}

	public ColumnInfo getColumnInfo(int index) {
		return columns.get(index);
	}

	/** -1 when there is no such column. */
	public int findColumnIndexByKey(String key) {
		for (int i = 0; i < columns.size(); i++) {
			if (columns.get(i).getColumnKey().equalsIgnoreCase(key)) {
				return i;
			}
		}
		return -1;
	}

	public boolean constains(String key) {
		return findColumnIndexByKey(key) >= 0;
	}
}
