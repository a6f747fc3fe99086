// Stand-in for the Yigo platform's MetaForm: a form of a solution (key, caption, form type), its data source,
// operations, components and grid cells.
package com.vellelia.yigo.meta.form;

import com.vellelia.yigo.meta.base.KeyPairCompositeObject;
import com.vellelia.yigo.meta.commondef.MetaOperationCollection;
import com.vellelia.yigo.meta.dataobject.MetaDataSource;
import com.vellelia.yigo.meta.form.component.MetaComponent;
import com.vellelia.yigo.meta.form.component.grid.MetaGridCell;

import java.util.ArrayList;
import java.util.List;

public class MetaForm extends KeyPairCompositeObject {

	private int formType;

	private MetaDataSource dataSource;

	private MetaOperationCollection operationCollection;

	private final List<MetaComponent> components = new ArrayList<MetaComponent>();

	private final List<MetaGridCell> gridCells = new ArrayList<MetaGridCell>();

	public int getFormType() {
		return formType;
	}

	public void setFormType(int formType) {
		this.formType = formType;
	}

	public MetaDataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(MetaDataSource dataSource) {
		this.dataSource = dataSource;
	}

	public MetaOperationCollection getOperationCollection() {
		return operationCollection;
	}

	public void setOperationCollection(MetaOperationCollection operationCollection) {
		this.operationCollection = operationCollection;
	}

	public List<MetaComponent> getComponents() {
		return components;
	}

	public List<MetaGridCell> getGridCells() {
		return gridCells;
	}

	public MetaComponent componentByKey(String key) {
		for (MetaComponent c : components) {
			if (c.getKey().equals(key)) {
				return c;
			}
		}
		return null;
	}

	public MetaGridCell metaGridCellByKey(String key) {
		for (MetaGridCell c : gridCells) {
			if (c.getKey().equals(key)) {
				return c;
			}
		}
		return null;
	}

	public MetaComponent getComponentByDataBinding(String tableKey, String columnKey) {
		for (MetaComponent c : components) {
			if (tableKey.equalsIgnoreCase(c.getTableKey()) && columnKey.equalsIgnoreCase(c.getColumnKey())) {
				return c;
			}
		}
		return null;
	}

	public MetaGridCell getCellByDataBinding(String tableKey, String columnKey) {
		for (MetaGridCell c : gridCells) {
			if (tableKey.equalsIgnoreCase(c.getTableKey()) && columnKey.equalsIgnoreCase(c.getColumnKey())) {
				return c;
			}
		}
		return null;
	}
}
