/*
 * Stand-in (stubs/) for the platform's description of a cached value.
 */
package com.vellelia.base.bokebase.rediscache.struct;

import java.io.Serializable;

public class ValueDescription implements Serializable {
	private static final long serialVersionUID = 1L;

	private String description;
	private DescrFormat format;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public DescrFormat getFormat() {
		return format;
	}

	public void setFormat(DescrFormat format) {
		this.format = format;
	}
}
