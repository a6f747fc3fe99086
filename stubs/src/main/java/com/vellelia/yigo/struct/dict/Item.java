// Stand-in for the Yigo platform's dictionary Item: one entry (ID, caption) of a dictionary.
package com.vellelia.yigo.struct.dict;

public class Item {

	private final Long id;

	private final String caption;

	public Item(Long id, String caption) {
		this.id = id;
		this.caption = caption;
	}

	public Long getID() {
		return id;
	}

	public String getCaption() {
		return caption;
	}
}
