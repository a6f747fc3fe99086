// Stand-in for the Yigo platform's MetaFormList: the forms of all solutions, in load order.
package com.vellelia.yigo.meta.form;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MetaFormList implements Iterable<MetaFormProfile> {

	private final List<MetaFormProfile> profiles = new ArrayList<MetaFormProfile>();

	public void add(MetaFormProfile profile) {
		profiles.add(profile);
	}

	@Override
	public Iterator<MetaFormProfile> iterator() {
		return profiles.iterator();
	}
}
