// Stand-in for the Yigo platform's MetaExtStartListener: the start listeners of the Enhance, in order.
package com.vellelia.yigo.meta.enhance;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MetaExtStartListener implements Iterable<MetaStartListener> {

	private final List<MetaStartListener> listeners = new ArrayList<MetaStartListener>();

	public synchronized void add(MetaStartListener listener) {
		listeners.add(listener);
	}

	@Override
	public synchronized Iterator<MetaStartListener> iterator() {
		return new ArrayList<MetaStartListener>(listeners).iterator();
	}
}
