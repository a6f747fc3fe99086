/*
 * Base for factories that serve solution metadata from a resource source that subclasses supply
 * through getResourceIO. initParas fetches that source and caches its resource list once;
 * newMetaResolver hands the cached list, the source and the prefix to each new
 * ResourceMultiSolutionResolver, so initParas must run before it or both arguments are null. The
 * parameter map itself is ignored.
 */
package com.vellelia.distro.tech.yigosupport.deployment.resource;

import com.vellelia.distro.tech.commons.basis.MiscUtil;
import com.vellelia.distro.tech.yigosupport.deployment.resource.intf.IResourceIO;
import com.vellelia.yigo.meta.base.IMetaResolver;
import com.vellelia.yigo.meta.factory.IMetaResolverFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractResourceMultiSolutionMetaResolverFactory implements IMetaResolverFactory {

	private static final Logger log = LoggerFactory.getLogger(AbstractResourceMultiSolutionMetaResolverFactory.class);

	private static final char SEPARATOR = "/".charAt(0);

	private IResourceIO resourceIO;

	private List<String> resources;
	
	protected abstract IResourceIO getResourceIO();

	@Override
	public void initParas(Map<String, Object> paras) {
		try {
			// The subclass hook runs on each initParas call; an IOException from listing is
			// rethrown unchecked.
			this.resourceIO = this.getResourceIO();
			this.resources = this.resourceIO.list();
		} catch (IOException e) {
			throw MiscUtil.toRuntimeException(e);
		}
	}

	@Override
	public String getSolutionPath() {
		try {
			// 获取临时目录
			Path path = Files.createTempDirectory(getClass().getName() + "-");
			File tmpDir = path.toFile();
			// createTempDirectory has already created the directory, so this only ensures it
			// exists.
			FileUtils.forceMkdir(tmpDir);
			String tmp = tmpDir.getCanonicalPath();
			log.warn("不建议使用的 API 调用: getSolutionPath return '{}'", tmp);
			return tmp;
		} catch (IOException e) {
			throw MiscUtil.toRuntimeException(e);
		}
	}

	@Override
	public IMetaResolver newMetaResolver(String prefix) {
		ResourceMultiSolutionResolver resolver = new ResourceMultiSolutionResolver(this.resources, this.resourceIO, prefix);
		log.info("create newMetaResolver [{}]: prefix='{}' .", Integer.toHexString(resolver.hashCode()), prefix);

		return resolver;
	}

	@Override
	public IMetaResolver newFileMetaResolver(String prefix) {
		throw new UnsupportedOperationException("不支持通过绝对目录的引用(prefix='" + prefix + "')");
	}

	@Override
	public char getSeparator() {
		return SEPARATOR;
	}

}
