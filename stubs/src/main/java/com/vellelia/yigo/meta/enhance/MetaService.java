// Stand-in for the Yigo platform's MetaService: an ext service of a solution's Enhance (name, implementing class).
package com.vellelia.yigo.meta.enhance;

public class MetaService {

	private String name;

	private String impl;

	private String description;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImpl() {
		return impl;
	}

	public void setImpl(String impl) {
		this.impl = impl;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
