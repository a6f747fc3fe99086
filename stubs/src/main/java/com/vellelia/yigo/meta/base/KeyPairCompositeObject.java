// Stand-in for the Yigo platform's KeyPairCompositeObject: a meta object with a key and a caption.
package com.vellelia.yigo.meta.base;

public abstract class KeyPairCompositeObject extends AbstractMetaObject {

	private String key;

	private String caption;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}
}
