/*
 * Calls YigoPropPreparationHelper.prepare and reads back the properties files it writes into the
 * returned work path. With no solutions and default config, the start is silent and no
 * core.properties is written. With one solution and a MariaDB data source, the test checks the
 * core, per-solution and DSN files.
 */
package com.vellelia.distro.tech.bootsupport.starter.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellelia.distro.tech.bootsupport.starter.config.YigoCoreConfig;
import com.vellelia.distro.tech.bootsupport.starter.datasource.DataSourceConfig;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Collections;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.DefaultResourceLoader;

/**
 * The work dir the Yigo start reads: silent start without settings, else core.properties, one file
 * per solution and the DSN file built from the data source.
 */
class YigoPropPreparationHelperTest {

	/**
	 * Loads one properties file from the work directory. It fails with an exception if the file
	 * was not written.
	 */
	private static Properties read(String dir, String file) throws Exception {
		Properties p = new Properties();
		try (Reader r = new FileReader(new File(dir, file))) {
			p.load(r);
		}
		return p;
	}

	@Test
	void silentWithoutCorePropertiesOrSolutions() throws Exception {
		// Both lists are empty and both configs are left at their defaults.
		YigoPropPreparationHelper.PrepareResult result = YigoPropPreparationHelper.prepare(new DefaultResourceLoader(),
				Collections.emptyList(), Collections.emptyList(), new YigoCoreConfig(), new DataSourceConfig());
		assertTrue(result.isSilentStart());
		assertFalse(new File(result.getWorkPath(), "core.properties").exists());
	}

	@Test
	void solutionsGiveCoreSolutionAndDsnFiles() throws Exception {
		YigoCoreConfig core = new YigoCoreConfig();
		// The single solution is written as sln-0: core.properties lists it under SOLUTIONS, and
		// its own file points PARA.ROOT_RESOURCE at the given location.
		core.setSolutions(Collections.singletonList("classpath:/solutions/demo"));
		DataSourceConfig ds = new DataSourceConfig();
		// From a jdbc:mariadb URL, the DSN file records DBType MySQL with the MariaDB driver
		// class.
		ds.setUrl("jdbc:mariadb://localhost:3306/x");
		ds.setUsername("u");
		ds.setPassword("p");

		String dir = YigoPropPreparationHelper.prepare(new DefaultResourceLoader(), Collections.emptyList(),
				Collections.emptyList(), core, ds).getWorkPath();

		assertEquals("sln-0", read(dir, "core.properties").getProperty("SOLUTIONS"));
		assertEquals("classpath:/solutions/demo", read(dir, "sln-0.properties").getProperty("PARA.ROOT_RESOURCE"));
		Properties dsn = read(dir, "DSN.properties");
		assertEquals("MySQL", dsn.getProperty("DBType"));
		assertEquals("org.mariadb.jdbc.Driver", dsn.getProperty("Driver"));
		assertEquals("u", dsn.getProperty("User"));
		// DBFactory is not set in the test, so the DSN file must carry YigoCoreConfig's default
		// value.
		assertEquals(core.getDbFactory(), dsn.getProperty("DBFactory"));
	}
}
