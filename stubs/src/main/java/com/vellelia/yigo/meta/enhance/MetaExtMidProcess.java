// Stand-in for the Yigo platform's mid process list of the Enhance (by key).
package com.vellelia.yigo.meta.enhance;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MetaExtMidProcess implements Iterable<MetaMidProcess> {

	private final Map<String, MetaMidProcess> processes = new LinkedHashMap<String, MetaMidProcess>();

	public synchronized void add(MetaMidProcess process) {
		processes.put(process.getKey(), process);
	}

	public synchronized MetaMidProcess get(String key) {
		return processes.get(key);
	}

	@Override
	public synchronized Iterator<MetaMidProcess> iterator() {
		return new LinkedHashMap<String, MetaMidProcess>(processes).values().iterator();
	}
}
