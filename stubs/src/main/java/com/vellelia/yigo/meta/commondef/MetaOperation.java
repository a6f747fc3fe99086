// Stand-in for the Yigo platform's MetaOperation: one operation (toolbar action) of a form; RefKey points at a
// shared operation of the solution's CommonDef.
package com.vellelia.yigo.meta.commondef;

import com.vellelia.yigo.meta.base.KeyPairCompositeObject;

public class MetaOperation extends KeyPairCompositeObject {

	private Boolean needAccessLog;

	private String refKey;

	public Boolean getNeedAccessLog() {
		return needAccessLog;
	}

	public void setNeedAccessLog(Boolean needAccessLog) {
		this.needAccessLog = needAccessLog;
	}

	public String getRefKey() {
		return refKey;
	}

	public void setRefKey(String refKey) {
		this.refKey = refKey;
	}
}
