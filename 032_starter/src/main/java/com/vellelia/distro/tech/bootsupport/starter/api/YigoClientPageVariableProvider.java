package com.vellelia.distro.tech.bootsupport.starter.api;

import com.vellelia.distro.tech.bootsupport.starter.api.ctx.PageBuildContext;

import java.util.Map;

/**
 * Yigo 客户窗口页面变量提供者。
 * 用于提供可在浏览器页面中获取的页面变量。
 */
public interface YigoClientPageVariableProvider {

    /**
     * 是否支持提供指定页面的客户页面变量
     *
     * @param pageBuildContext 页面构建上下文
     * @return true 如果支持
     */
    boolean support(PageBuildContext pageBuildContext);

    /**
     * 获取提供给页面使用的变量
     *
     * @param pageBuildContext 页面构建上下文
     * @return 变量，key - 变量的名称；value - 变量的值
     */
    Map<String, Object> getVariables(PageBuildContext pageBuildContext);
}
