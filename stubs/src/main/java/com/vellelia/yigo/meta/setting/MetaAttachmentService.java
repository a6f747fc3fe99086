// Stand-in for the Yigo platform's MetaAttachmentService: the attachment providers and the default one's key.
package com.vellelia.yigo.meta.setting;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MetaAttachmentService implements Iterable<MetaAttachmentProvider> {

	private final Map<String, MetaAttachmentProvider> providers = new LinkedHashMap<String, MetaAttachmentProvider>();

	private String defaultProvider;

	public synchronized void add(MetaAttachmentProvider provider) {
		providers.put(provider.getKey(), provider);
	}

	public synchronized MetaAttachmentProvider get(String key) {
		return providers.get(key);
	}

	public String getDefaultProvider() {
		return defaultProvider;
	}

	public void setDefaultProvider(String defaultProvider) {
		this.defaultProvider = defaultProvider;
	}

	@Override
	public synchronized Iterator<MetaAttachmentProvider> iterator() {
		return new LinkedHashMap<String, MetaAttachmentProvider>(providers).values().iterator();
	}
}
