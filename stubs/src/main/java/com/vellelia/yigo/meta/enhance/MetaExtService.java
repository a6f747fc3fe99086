// Stand-in for the Yigo platform's MetaExtService: the ext services registered in the Enhance (by name; a later
// one with the same name replaces the earlier).
package com.vellelia.yigo.meta.enhance;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MetaExtService implements Iterable<MetaService> {

	private final Map<String, MetaService> services = new LinkedHashMap<String, MetaService>();

	public synchronized void add(MetaService service) {
		services.put(service.getName(), service);
	}

	public synchronized MetaService get(String name) {
		return services.get(name);
	}

	@Override
	public synchronized Iterator<MetaService> iterator() {
		return new LinkedHashMap<String, MetaService>(services).values().iterator();
	}
}
