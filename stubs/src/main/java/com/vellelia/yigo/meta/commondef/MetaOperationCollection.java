// Stand-in for the Yigo platform's MetaOperationCollection: operations and nested operation collections of a form.
package com.vellelia.yigo.meta.commondef;

import com.vellelia.yigo.meta.base.KeyPairCompositeObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MetaOperationCollection extends KeyPairCompositeObject implements Iterable<KeyPairCompositeObject> {

	private final List<KeyPairCompositeObject> items = new ArrayList<KeyPairCompositeObject>();

	public void add(KeyPairCompositeObject item) {
		items.add(item);
	}

	@Override
	public Iterator<KeyPairCompositeObject> iterator() {
		return items.iterator();
	}

	/** The operation with that key, searched in nested collections too; null when none. */
	public MetaOperation findOperation(String key) {
		for (KeyPairCompositeObject item : items) {
			if (item instanceof MetaOperation && item.getKey().equals(key)) {
				return (MetaOperation) item;
			}
			if (item instanceof MetaOperationCollection) {
				MetaOperation op = ((MetaOperationCollection) item).findOperation(key);
				if (null != op) {
					return op;
				}
			}
		}
		return null;
	}
}
