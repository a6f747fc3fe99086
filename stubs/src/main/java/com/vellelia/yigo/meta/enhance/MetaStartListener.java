// Stand-in for the Yigo platform's MetaStartListener: a start listener (IStartListener class) of the Enhance.
package com.vellelia.yigo.meta.enhance;

public class MetaStartListener {

	private String impl;

	private String description;

	public String getImpl() {
		return impl;
	}

	public void setImpl(String impl) {
		this.impl = impl;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
