// Stand-in for the Yigo platform's dictionary Item: one entry (ID, code, caption) of a dictionary.
package com.vellelia.yigo.struct.dict;

public class Item {

	private final String itemKey;

	private final Long id;

	private final String code;

	private final String caption;

	public Item(String itemKey, Long id, String code, String caption) {
		this.itemKey = itemKey;
		this.id = id;
		this.code = code;
		this.caption = caption;
	}

	public String getItemKey() {
		return itemKey;
	}

	public Long getID() {
		return id;
	}

	public String getCode() {
		return code;
	}

	public String getCaption() {
		return caption;
	}
}
