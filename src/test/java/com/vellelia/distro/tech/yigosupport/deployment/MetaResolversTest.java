/*
 * Checks two solution meta resolver factories. One is the Spring resource factory, configured
 * through buildParas with a classpath prefix, as the started program uses it. The other is the
 * local factory, configured with a DIR parameter that points at a folder. Each factory takes its
 * parameters through initParas and then hands out a resolver per solution path; list returns paths
 * relative to that resolver, and read returns null for an absent file.
 */
package com.vellelia.distro.tech.yigosupport.deployment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellelia.app.AbstractAppTest;
import com.vellelia.distro.tech.bootsupport.starter.deployment.SpringResourceMultiSolutionMetaResolverFactory;
import com.vellelia.distro.tech.yigosupport.deployment.local.LocalMultiSolutionMetaResolverFactory;
import com.vellelia.yigo.meta.base.IMetaResolver;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 040: the solution meta resolvers (resource-based as the start uses it, local folder).
 */
class MetaResolversTest extends AbstractAppTest {

	/**
	 * Reads the whole stream as UTF-8 and passes a null stream through as null; try-with-resources
	 * accepts a null resource and skips closing it.
	 */
	private static String text(IMetaResolver r, String path) throws Exception {
		try (InputStream in = r.read(path)) {
			return null == in ? null : IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}

	@Test
	void resourceResolverServesTheSolutionFilesBelowItsPrefix() throws Exception {
		SpringResourceMultiSolutionMetaResolverFactory factory = new SpringResourceMultiSolutionMetaResolverFactory();
		// The buildParas result is copied into a mutable HashMap before initParas receives it.
		factory.initParas(new HashMap<>(SpringResourceMultiSolutionMetaResolverFactory.buildParas("classpath:/solutions/demo")));
		IMetaResolver root = factory.newMetaResolver("");
		// The empty solution path covers the whole prefix, so listed paths come back as
		// folder/file.
		assertTrue(root.list("").contains("Demo/DemoOrder.xml"), root.list("").toString());
		assertTrue(text(root, "Demo/DemoOrder.xml").contains("<DataObject Key=\"DemoOrder\""));
		// A leading slash on the path reads the same file.
		assertEquals(text(root, "Demo/DemoOrder.xml"), text(root, "/Demo/DemoOrder.xml"));
		// Resolving Demo narrows the root, so its listing drops the Demo/ part and sorts to two
		// names.
		IMetaResolver demo = factory.newMetaResolver("Demo");
		assertEquals(List.of("DemoOrder.xml", "DemoOrderForm.xml"), demo.list("").stream().sorted().toList());
		assertNull(demo.read("Missing.xml"));
	}

	@Test
	void localResolverServesTheFilesOfDirSlashPrefix(@TempDir Path dir) throws Exception {
		// Lays out DIR/sln with Enhance.xml and DataObject/A.xml; the resolver for sln sees only
		// these files.
		Files.createDirectories(dir.resolve("sln/DataObject"));
		Files.write(dir.resolve("sln/Enhance.xml"), "<Enhance/>".getBytes(StandardCharsets.UTF_8));
		Files.write(dir.resolve("sln/DataObject/A.xml"), "<DataObject/>".getBytes(StandardCharsets.UTF_8));
		LocalMultiSolutionMetaResolverFactory factory = new LocalMultiSolutionMetaResolverFactory();
		Map<String, Object> paras = new HashMap<>();
		paras.put("DIR", dir.toString());
		factory.initParas(paras);
		IMetaResolver r = factory.newMetaResolver("sln");
		// Listing the empty path walks into subfolders; listing DataObject still gives paths
		// relative to sln, not to DataObject.
		assertEquals(List.of("DataObject/A.xml", "Enhance.xml"), r.list("").stream().sorted().toList());
		assertEquals(List.of("DataObject/A.xml"), r.list("DataObject"));
		assertEquals("<Enhance/>", text(r, "Enhance.xml"));
		assertNull(r.read("Missing.xml"));
	}
}
