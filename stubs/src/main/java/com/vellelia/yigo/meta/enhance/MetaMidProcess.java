// Stand-in for the Yigo platform's mid process entry of the Enhance: a key naming an IMidProcess class.
package com.vellelia.yigo.meta.enhance;

public class MetaMidProcess {

	private String key;

	private String impl;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getImpl() {
		return impl;
	}

	public void setImpl(String impl) {
		this.impl = impl;
	}
}
