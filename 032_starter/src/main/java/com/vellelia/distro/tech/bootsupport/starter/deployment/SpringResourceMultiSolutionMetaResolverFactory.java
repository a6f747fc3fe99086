/*
 * Spring component that hands SpringResourceIO instances to the shared multi-solution meta
 * resolver base class. The root and ignore list for each instance come from the parameter map
 * given to initParas, while the resource loader and the global ignore patterns are injected into
 * static fields shared by every instance. getResourceIO combines both, so Spring injection and
 * initParas must both have run before it is called. buildParas produces the map that initParas
 * expects.
 */
package com.vellelia.distro.tech.bootsupport.starter.deployment;

import com.vellelia.distro.tech.bootsupport.starter.config.YigoModuleConfig;
import com.vellelia.distro.tech.yigosupport.deployment.resource.AbstractResourceMultiSolutionMetaResolverFactory;
import com.vellelia.distro.tech.yigosupport.deployment.resource.intf.IResourceIO;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Component;

@Component
public class SpringResourceMultiSolutionMetaResolverFactory extends AbstractResourceMultiSolutionMetaResolverFactory {
	
	private static final Logger log = LoggerFactory.getLogger(SpringResourceMultiSolutionMetaResolverFactory.class);

	/**
	 * 资源根路径 (resource 入参内所需), 如 classpath* 或 classpath*:Office/Solution .
	 */
	public static final String PARA_KEY_ROOT_RESOURCE = "ROOT_RESOURCE";
	/**
	 * 忽略的资源路径, 以英文半角逗号 , 分割.
	 */
	public static final String PARA_KEY_IGNORE_RESOURCES = "IGNORE_RESOURCES";

	/**
	 * 资源根路径.
	 */
	private String rootResourcePath;

	
	/**
	 * 忽略的资源路径.
	 */
	private List<String> ignoreResourcePaths;
	
	@Override
	public void initParas(Map<String, Object> paras) {
		// A value that is not a String fails here with ClassCastException; a blank root is
		// rejected before super.initParas runs.
		this.rootResourcePath = (String)paras.get(PARA_KEY_ROOT_RESOURCE);
		if(StringUtils.isBlank(this.rootResourcePath)) {
			throw new IllegalArgumentException("Initial parameter invalid: 'ROOT_RESOURCE' is not defined.");
		}
		String ignoresStr = (String)paras.get(PARA_KEY_IGNORE_RESOURCES);
		if(StringUtils.isNotBlank(ignoresStr)) {
			// StringUtils.split drops empty tokens, so "a,,b" gives ["a", "b"], but it does not
			// trim spaces around entries; when the value is blank the field keeps its previous
			// value.
			this.ignoreResourcePaths = Arrays.asList(StringUtils.split(ignoresStr, ","));
		}
		
		super.initParas(paras);
	}

	/**
	 * These statics are filled by the autowired instance setters below, so the last injection
	 * applies to all instances, including ones created outside Spring.
	 */
	private static ResourceLoader RESOURCE_LOADER;
	private static List<String> IGNORE_SOLUTION_RESOURCES;
	@Autowired
	public void setResourceLoader(ResourceLoader resourceLoader) {
		RESOURCE_LOADER = resourceLoader;
	}
	@Autowired
	public void setYigoModuleConfig(YigoModuleConfig yigoModuleConfig) {
		IGNORE_SOLUTION_RESOURCES = yigoModuleConfig.getIgnoreSolutionResources();
		if(null != IGNORE_SOLUTION_RESOURCES && !IGNORE_SOLUTION_RESOURCES.isEmpty()) {
			log.warn("已定义全局 Yigo Solution 资源路径忽略通配列表: 来自 '{}' 配置项 , 包括如下 Path Wildcard 模式: '{}'", "yigoee.tech.bootsupport.modules", IGNORE_SOLUTION_RESOURCES);
		}
	}

	protected IResourceIO getResourceIO() {
		// A new reader is built on each call, with the ignore lists passed by reference.
		return new SpringResourceIO(this.rootResourcePath, RESOURCE_LOADER, this.ignoreResourcePaths, IGNORE_SOLUTION_RESOURCES);
	}
	
	/**
	 * 构建工厂所需参数.
	 * @param rootResourcePath
	 * @return
	 */
	public static final Map<String, String> buildParas(String rootResourcePath) {
		return buildParas(rootResourcePath, (List<String>)null);
	}

	/**
	 * 构建工厂所需参数.
	 * @param rootResourcePath
	 * @param ignoreResourcePaths
	 * @return
	 */
	public static final Map<String, String> buildParas(String rootResourcePath, List<String> ignoreResourcePaths) {
		Map<String, String> result = new HashMap<String, String>();
		result.put(PARA_KEY_ROOT_RESOURCE, rootResourcePath);
		if(null != ignoreResourcePaths && ignoreResourcePaths.size() != 0) {
			result.put(PARA_KEY_IGNORE_RESOURCES, String.join(",", ignoreResourcePaths));
		}
		return result;
	}
}
