// Stand-in for the Yigo platform's MetaButtonProperties: properties of a button component or grid cell.
package com.vellelia.yigo.meta.form.component.control.properties;

import com.vellelia.yigo.meta.base.AbstractMetaObject;

public class MetaButtonProperties extends AbstractMetaObject {

	private Boolean needAccessLog;

	public Boolean getNeedAccessLog() {
		return needAccessLog;
	}

	public void setNeedAccessLog(Boolean needAccessLog) {
		this.needAccessLog = needAccessLog;
	}
}
