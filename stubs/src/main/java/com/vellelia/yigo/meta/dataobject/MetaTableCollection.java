// Stand-in for the Yigo platform's MetaTableCollection: the tables of a data object, in declaration order.
package com.vellelia.yigo.meta.dataobject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MetaTableCollection implements Iterable<MetaTable> {

	private final List<MetaTable> tables = new ArrayList<MetaTable>();

	public void add(MetaTable table) {
		tables.add(table);
	}

	public MetaTable get(String tableKey) {
		for (MetaTable t : tables) {
			if (t.getKey().equalsIgnoreCase(tableKey)) {
				return t;
			}
		}
		return null;
	}

	@Override
	public Iterator<MetaTable> iterator() {
		return tables.iterator();
	}
}
