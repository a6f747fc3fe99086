package com.vellelia.distro.tech.commons.basis.flightrecord.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;

public class YFRUtils {

	/**
	 * The bytes of the class file, read through the class's own loader.
	 */
	public static byte[] getClassBytes(Class<?> cls) {
		String res = cls.getName().replace('.', '/') + ".class";
		ClassLoader cl = null == cls.getClassLoader() ? ClassLoader.getSystemClassLoader() : cls.getClassLoader();
		try (InputStream in = cl.getResourceAsStream(res)) {
			if (null == in) {
				throw new IOException("Class file '" + res + "' not found");
			}
			return IOUtils.toByteArray(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * An id that stays the same for one DataSource object while it lives, e.g. "HikariDataSource@1b2c3d".
	 */
	public static String getDatasourceId(DataSource ds) {
		return ds.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(ds));
	}
}
