// Stand-in for the Yigo platform's IMetaResolverFactory: builds the resolvers of one solution.
// The platform stand-in instantiates the class named by IMPL in the solution's <name>.properties,
// calls initParas with its PARA.* entries (prefix cut off) and reads the solution through newMetaResolver("").
package com.vellelia.yigo.meta.factory;

import com.vellelia.yigo.meta.base.IMetaResolver;

import java.util.Map;

public interface IMetaResolverFactory {

	void initParas(Map<String, Object> paras);

	String getSolutionPath();

	IMetaResolver newMetaResolver(String prefix);

	IMetaResolver newFileMetaResolver(String prefix);

	char getSeparator();
}
