// Stand-in for the Yigo platform's MetaTable: one table of a data object (head or detail, persisted or not)
// with its columns; columns are found by key without regard to case.
package com.vellelia.yigo.meta.dataobject;

import com.vellelia.yigo.meta.base.KeyPairCompositeObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MetaTable extends KeyPairCompositeObject implements Iterable<MetaColumn> {

	private boolean head = true;

	private boolean persist = true;

	private String dbTableName;

	private final List<MetaColumn> columns = new ArrayList<MetaColumn>();

	public boolean isHead() {
		return head;
	}

	public void setHead(boolean head) {
		this.head = head;
	}

	public boolean isPersist() {
		return persist;
	}

	public void setPersist(boolean persist) {
		this.persist = persist;
	}

	/** The database table of this table (its key unless DBTableName says otherwise). */
	public String getBindingDBTableName() {
		return null == dbTableName || dbTableName.isEmpty() ? getKey() : dbTableName;
	}

	public void setDBTableName(String dbTableName) {
		this.dbTableName = dbTableName;
	}

	public void add(MetaColumn column) {
		column.setTable(this);
		columns.add(column);
	}

	public MetaColumn get(String columnKey) {
		for (MetaColumn c : columns) {
			if (c.getKey().equalsIgnoreCase(columnKey)) {
				return c;
			}
		}
		return null;
	}

	@Override
	public Iterator<MetaColumn> iterator() {
		return columns.iterator();
	}
}
