/*
 * Stand-in (stubs/) for the Yigo platform's LocaleStringTable. Plainest form: a group's strings are
 * a UTF-8 properties resource beside the given class, named after the group:
 * "<package of the class>/<group>_<language>_<country>.properties", then "<group>_<language>.properties",
 * then "<group>.properties" (e.g. com/vellelia/distro/tech/bootsupport/starter/i18n/YigoBoot.properties).
 * A key found nowhere is returned as it is.
 */
package com.vellelia.yigo.common.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class LocaleStringTable {
	private final Class<?> owner;
	private final Map<String, Properties> tables = new ConcurrentHashMap<>();

	public LocaleStringTable(Class<?> owner) {
		this.owner = owner;
	}

	public String getString(ILocale locale, String group, String key) {
		List<String> names = new ArrayList<>();
		if (null != locale && null != locale.getLanguage()) {
			if (null != locale.getCountry()) {
				names.add(group + "_" + locale.getLanguage() + "_" + locale.getCountry());
			}
			names.add(group + "_" + locale.getLanguage());
		}
		names.add(group);
		for (String name : names) {
			String value = tables.computeIfAbsent(name, this::load).getProperty(key);
			if (null != value) {
				return value;
			}
		}
		return key;
	}

	private Properties load(String name) {
		Properties props = new Properties();
		try (InputStream in = owner.getResourceAsStream(name + ".properties")) {
			if (null != in) {
				props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			throw new IllegalStateException("无法读取字符串资源 " + name, e);
		}
		return props;
	}
}
