/*
 * Serves solution files from a local folder. read opens one file below the root, and list walks a
 * folder recursively and returns paths relative to the root with forward slashes.
 */
package com.vellelia.distro.tech.yigosupport.deployment.local;

import com.vellelia.yigo.meta.base.IMetaResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * 读取本地目录 baseDir/prefix 下的 Solution 文件
 */
public class LocalMultiSolutionMetaResolver implements IMetaResolver {

	private final File root;

	public LocalMultiSolutionMetaResolver(String baseDir, String prefix) {
		// A null prefix makes baseDir itself the root.
		this.root = new File(baseDir, null == prefix ? "" : prefix);
	}

	@Override
	public InputStream read(String path) throws Exception {
		File f = new File(root, path);
		// A missing path or a directory gives null rather than an exception; the caller owns the
		// returned stream and must close it.
		return f.isFile() ? new FileInputStream(f) : null;
	}

	@Override
	public List<String> list(String folder) throws Exception {
		List<String> result = new ArrayList<>();
		File dir = new File(root, folder);
		if (!dir.isDirectory()) {
			return result;
		}
		Collection<File> files = FileUtils.listFiles(dir, null, true);
		for (File f : files) {
			// Relativizing against the root and swapping the separator turns, for example,
			// root\OA\a.xml into OA/a.xml.
			result.add(root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/'));
		}
		return result;
	}
}
