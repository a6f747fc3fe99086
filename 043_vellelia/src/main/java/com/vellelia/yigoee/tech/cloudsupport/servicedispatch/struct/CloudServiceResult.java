/*
 * Carries one reply value as a JSON string plus its runtime class name, which the reader uses to
 * choose how to parse that string.
 */
package com.vellelia.yigoee.tech.cloudsupport.servicedispatch.struct;

import java.io.Serializable;

public class CloudServiceResult implements Serializable {

	private static final long serialVersionUID = 20190102L;

	private String dataClassName;
	private String data;

	public String getDataClassName() {
		return dataClassName;
	}

	public void setDataClassName(String dataClassName) {
		this.dataClassName = dataClassName;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
