/*
 * Creates meta resolvers that read solutions from a local directory. initParas stores the map's
 * "DIR" entry as the base directory, and newMetaResolver builds each resolver over that directory
 * plus the caller's prefix. initParas must run first, or baseDir stays null in both
 * getSolutionPath and new resolvers. Resolvers over absolute directories are refused.
 */
package com.vellelia.distro.tech.yigosupport.deployment.local;

import com.vellelia.yigo.meta.base.IMetaResolver;
import com.vellelia.yigo.meta.factory.IMetaResolverFactory;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalMultiSolutionMetaResolverFactory implements IMetaResolverFactory {

	private static final Logger log = LoggerFactory.getLogger(LocalMultiSolutionMetaResolverFactory.class);

	private static final String KEY_SOLUTION_DIR = "DIR";

	private String baseDir = null;

	@Override
	public void initParas(Map<String, Object> paras) {
		log.debug("initParas with '{}'", paras);
		// A missing "DIR" entry leaves baseDir null; a non-String value throws ClassCastException.
		baseDir = (String) paras.get(KEY_SOLUTION_DIR);
	}

	@Override
	public String getSolutionPath() {
		log.debug("getSolutionPath return '{}'", baseDir);
		return this.baseDir;
	}

	@Override
	public IMetaResolver newMetaResolver(String prefix) {
		LocalMultiSolutionMetaResolver resolver = new LocalMultiSolutionMetaResolver(baseDir, prefix);
		// The hex identity hash lets log lines for the same resolver instance be matched.
		log.info("create newMetaResolver [{}]: '{}' over '{}' .", Integer.toHexString(resolver.hashCode()), prefix,
				baseDir);

		return resolver;
	}

	@Override
	public IMetaResolver newFileMetaResolver(String prefix) {
		throw new UnsupportedOperationException("不支持通过绝对目录的引用(baseDir='" + baseDir + "')");
	}

	@Override
	public char getSeparator() {
		return '/';
	}

}
