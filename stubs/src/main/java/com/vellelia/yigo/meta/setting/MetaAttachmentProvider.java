// Stand-in for the Yigo platform's MetaAttachmentProvider: an attachment provider (key, driver class name).
package com.vellelia.yigo.meta.setting;

public class MetaAttachmentProvider {

	private String key;

	private String driver;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}
}
