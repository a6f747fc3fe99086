// Stand-in for the Yigo platform's MetaStartListener: a start listener (IStartListener class) of the Enhance.
package com.vellelia.yigo.meta.enhance;

public class MetaStartListener {

	private String impl;

	public String getImpl() {
		return impl;
	}

	public void setImpl(String impl) {
		this.impl = impl;
	}
}
