package com.vellelia.distro.tech.bootsupport.starter.deployment;

import com.vellelia.distro.tech.yigosupport.deployment.resource.intf.IResourceIO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import jodd.util.Wildcard;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternUtils;

/**
 * Spring 资源读写实现.
 */
public class SpringResourceIO implements IResourceIO {
	
	private final static Logger log = LoggerFactory.getLogger(SpringResourceIO.class);
	
	/**
	 * 【关键属性】资源根: 如 classpath*:Office/Solution 或 classpath*:Solution .
	 */
	private String rootResourcePath;
	private ResourceLoader resourceLoader;
	/**
	 * 忽略的资源路径通配, 如 META-INF/** .
	 */
	private List<String> ignoreResourcePaths;
	
	/**
	 * 忽略的资源全路径通配, 如 classpath*:Office/Solution/OA/META-INF/** .
	 */
	private List<String> ignoreResourceFullPathPatterns;
	
	/**
	 * Stores the arguments without checking them; either ignore list may be null, which disables
	 * that kind of filtering.
	 */
	public SpringResourceIO(String rootResourcePath, ResourceLoader resourceLoader, List<String> ignoreResourcePaths, List<String> ignoreResourceFullPathPatterns) {
		this.rootResourcePath = rootResourcePath;
		this.resourceLoader = resourceLoader;
		this.ignoreResourcePaths = ignoreResourcePaths;
		this.ignoreResourceFullPathPatterns = ignoreResourceFullPathPatterns;
		
		log.info("Spring 资源读写: instance=[{}], rootResourcePath='{}', ignoreResourcePaths='{}', ignoreResourceFullPathPatterns='{}'."
				, this.getInstanceId(), rootResourcePath, ignoreResourcePaths, ignoreResourceFullPathPatterns);
	}

	/**
	 * Throws UnsupportedOperationException when the root is blank or the loader is null; it runs
	 * at the start of every operation because the constructor accepts any values.
	 */
	private void lazyValidate() {
		if(StringUtils.isBlank(this.rootResourcePath)) {
			throw new UnsupportedOperationException("Field 'rootResourcePath' is not invalid.");
		}
		if(null == this.resourceLoader) {
			throw new UnsupportedOperationException("Field 'resourceLoader' is null.");
		}
	}

	@Override
	public List<String> list() throws IOException {
		lazyValidate();

		Resource root = this.resourceLoader.getResource(this.rootResourcePath);
		// Each match's URL path must begin with the root path of its own location. For example, root
		// "/app/classes/Solution" and match "/app/classes/Solution/OA/a.xml" give "/OA/a.xml",
		// which keeps its leading slash.
		String rootPath = root.getURL().getPath();
		String pattern = _fullPath("/**/*.*");

		ResourcePatternResolver patternResolver = ResourcePatternUtils.getResourcePatternResolver(this.resourceLoader);
		Resource[] resources = patternResolver.getResources(pattern);
		// A "classpath*:" root can match several locations, such as directories and jars; each
		// match is compared with every root to find its own prefix, and rootPath is used when none
		// fits.
		Resource[] roots = patternResolver.getResources(this.rootResourcePath);
		
		List<String> result = new ArrayList<String>();
		for(Resource r : resources) {
			String path = r.getURL().getPath();
			// 截去resource根
			String base = rootPath;
			for(Resource rt : roots) {
				// The trailing slash is removed and then added back in the test, so root "/a/Sol"
				// does not claim "/a/Solution2/x.xml".
				String p = StringUtils.removeEnd(rt.getURL().getPath(), "/");
				if(path.startsWith(p + "/")) { base = p; break; }
			}
			path = path.substring(base.length());
			
			// Listed names are not passed through isSkip; ignore patterns take effect only when a
			// name is read, written or resolved to a URI.
			result.add(path);
		}
		return result;
	}
	
	/**
	 * A null name counts as skipped; relative patterns are tried before full-path patterns, and
	 * the first match is logged and ends the search.
	 */
	private boolean isSkip(String resource) {
		if(null == resource) { return true; }
		/** --- 1. resource 路径匹配 --- */
		if(null != this.ignoreResourcePaths) {
			for(String pattern : this.ignoreResourcePaths) {
				if((Wildcard.matchPath(resource, pattern))) {
					log.info("[{}]: 忽略资源 '{}' (匹配 '{}') .", this.getInstanceId(), resource, pattern);
					return true;
				}
			}
		}
		/** --- 2. resource 绝对路径匹配 --- */
		if(null != this.ignoreResourceFullPathPatterns) {
			String fullPath = _fullPath(resource);
			for(String pattern : this.ignoreResourceFullPathPatterns) {
				if(Wildcard.matchPath(fullPath, pattern)) {
					log.info("[{}]: 忽略资源 '{}' (匹配 Path Wildcard '{}') .", this.getInstanceId(), fullPath, pattern);
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Adds one slash only when neither side supplies one: "classpath*:Solution" with "OA/a.xml"
	 * gives "classpath*:Solution/OA/a.xml", and with "/OA/a.xml" the two are joined as they are.
	 */
	private String _fullPath(String resource) {
		String fullPath = this.rootResourcePath
				+ ((!this.rootResourcePath.endsWith("/") && !resource.startsWith("/")) ? "/" : "")
				+ resource;
		return fullPath;
	}
	
	/**
	 * A null result means the name was skipped; read turns that into null, write into an exception
	 * and getURI into null.
	 */
	private Resource getResource(String resource) {
		if(isSkip(resource)) {
			return null;
		}
		String resPath = _fullPath(resource);
		Resource res = this.resourceLoader.getResource(resPath);
		return res;
	}

	@Override
	public byte[] read(String resource) throws IOException {
		lazyValidate();

		Resource res = getResource(resource);
		// A skipped or missing resource gives null rather than an exception; the stream is closed
		// by try-with-resources even if copying fails.
		if(null != res && res.exists()) {
			try(InputStream is = res.getInputStream()) {
				return IOUtils.toByteArray(is);
			}
		}
		return null;
	}

	@Override
	public void write(String resource, byte[] data) throws IOException {
		lazyValidate();

		Resource res = getResource(resource);
		if(null == res) {
			throw new UnsupportedOperationException("[" + this.getInstanceId() + "]: "
					+ "Can't get resource '" + resource + "' to write.");
		}
		// 写入仅支持文件, 不支持zip、jar内;
		if(res.isFile()) {
			File f = res.getFile();
			FileUtils.writeByteArrayToFile(f, data);
			return;
		}
		throw new UnsupportedOperationException("[" + this.getInstanceId() + "]: "
				+ "Writing resource '" + resource + "' is not supported because of it's not File.");
	}

	@Override
	public URI getURI(String resource) throws IOException {
		lazyValidate();
		
		Resource res = getResource(resource);
		if(null == res) { return null; }
		return res.getURI();
	}


	@Override
	public String getInstanceId() {
		// Combines the root with the identity hash in hex, so log lines and exception messages can
		// tell apart instances that share a root.
		return this.rootResourcePath + "@" + Integer.toHexString(hashCode());
	}

}
