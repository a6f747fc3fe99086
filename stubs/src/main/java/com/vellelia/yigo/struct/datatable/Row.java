// Stand-in for a row of the Yigo platform's DataTable: current and original values, and the row state
// (0 unchanged, 1 new, 2 modified, 3 deleted).
package com.vellelia.yigo.struct.datatable;

import java.util.ArrayList;
import java.util.List;

public class Row {

	final DataTable table;

	final List<Object> values = new ArrayList<Object>();

	List<Object> original;

	int state;

	Row(DataTable table, int state) {
		this.table = table;
		this.state = state;
	}

	Object get(int col) {
		return col < values.size() ? values.get(col) : null;
	}

	Object getOriginal(int col) {
		return null == original || col >= original.size() ? null : original.get(col);
	}

	void set(int col, Object value) {
		while (values.size() <= col) {
			values.add(null);
		}
		values.set(col, value);
	}

	public Object getObject(String key) {
		return get(table.colIndex(key));
	}
}
