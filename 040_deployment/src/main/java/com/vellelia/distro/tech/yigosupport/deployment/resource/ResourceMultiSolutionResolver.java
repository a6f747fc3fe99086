/*
 * Presents the part of a resource store under a prefix as solution files. read forwards a
 * normalized path to IResourceIO, and list filters a fixed list of resource names given at
 * construction. Both build paths with normalize, so backslashes, repeated slashes and missing
 * leading slashes compare equal.
 */
package com.vellelia.distro.tech.yigosupport.deployment.resource;

import com.vellelia.distro.tech.yigosupport.deployment.resource.intf.IResourceIO;
import com.vellelia.yigo.meta.base.IMetaResolver;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 通过 IResourceIO 读取 prefix 目录下的 Solution 文件
 */
public class ResourceMultiSolutionResolver implements IMetaResolver {

	private final List<String> resources;
	private final IResourceIO resourceIO;
	/**
	 * The solution folder below the resource root, "/" + prefix, or "" for the root itself.
	 */
	private final String root;

	public ResourceMultiSolutionResolver(List<String> resources, IResourceIO resourceIO, String prefix) {
		this.resources = resources;
		this.resourceIO = resourceIO;
		this.root = normalize(prefix);
	}

	/**
	 * "a//b/", "/a/b" give "/a/b"; blank gives "".
	 */
	static String normalize(String path) {
		StringBuilder sb = new StringBuilder();
		for (String p : (null == path ? "" : path.replace('\\', '/')).split("/")) {
			if (!p.isEmpty()) {
				sb.append('/').append(p);
			}
		}
		return sb.toString();
	}

	@Override
	public InputStream read(String path) throws Exception {
		byte[] data = resourceIO.read(root + normalize(path));
		// A missing resource gives null.
		return null == data ? null : new ByteArrayInputStream(data);
	}

	@Override
	public List<String> list(String folder) throws Exception {
		// The trailing slash keeps folder OA from matching OAX. For example, root /S and folder OA
		// give the base /S/OA/.
		String base = root + normalize(folder) + "/";
		List<String> result = new ArrayList<>();
		for (String r : resources) {
			String res = normalize(r);
			if (res.startsWith(base)) {
				// Drops the root and the slash after it, so /S/OA/a.xml gives OA/a.xml. With an
				// empty root, index 1 drops just the leading slash.
				result.add(res.substring(root.length() + 1));
			}
		}
		return result;
	}
}
