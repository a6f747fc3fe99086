// Stand-in for the Yigo platform's MetaDataObject: a data object (key, caption, project, secondary type:
// 3 and 5 are dictionaries) with its tables; the main table is PrimaryTableKey or else the first head table.
package com.vellelia.yigo.meta.dataobject;

import com.vellelia.yigo.meta.base.KeyPairCompositeObject;

public class MetaDataObject extends KeyPairCompositeObject {

	private String projectKey;

	private int secondaryType;

	private String mainTableKey;

	private final MetaTableCollection tableCollection = new MetaTableCollection();

	public String getProjectKey() {
		return projectKey;
	}

	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	public int getSecondaryType() {
		return secondaryType;
	}

	public void setSecondaryType(int secondaryType) {
		this.secondaryType = secondaryType;
	}

	public MetaTableCollection getTableCollection() {
		return tableCollection;
	}

	public void setMainTableKey(String mainTableKey) {
		this.mainTableKey = mainTableKey;
	}

	public String getMainTableKey() {
		MetaTable t = getMainTable();
		return null == t ? null : t.getKey();
	}

	public MetaTable getMainTable() {
		if (null != mainTableKey && !mainTableKey.isEmpty()) {
			return tableCollection.get(mainTableKey);
		}
		for (MetaTable t : tableCollection) {
			if (t.isHead()) {
				return t;
			}
		}
		return null;
	}
}
