/*
 * Gathers Yigo settings from a Spring context and passes them to YigoPropPreparationHelper, which
 * produces the work directory. doPrepare first sets the helper's value provider and path-variable
 * list. It then reads the resource list and collects all YigoRawConfiger beans in dependency
 * order. Last, it calls prepare with the core and data-source config beans and returns the result.
 */
package com.vellelia.distro.tech.bootsupport.starter.utils;

import com.vellelia.distro.tech.bootsupport.starter.api.YigoRawConfiger;
import com.vellelia.distro.tech.bootsupport.starter.config.YigoCoreConfig;
import com.vellelia.distro.tech.bootsupport.starter.datasource.DataSourceConfig;
import com.vellelia.distro.tech.commons.basis.MiscUtil;
import com.vellelia.distro.tech.commons.basis.dependency.DependencySortCore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * 从 Spring 上下文收集 Yigo 配置, 生成 Yigo 的工作目录
 */
public class YigoPropPreparation {

    /**
     * Yigo 属性文件资源列表(如 core.properties、DSN 文件), Spring 资源路径; 文件中可以使用 ${变量} 与 ${include:资源}
     */
    public static final String PROP_RESOURCES = "distro.tech.yigosupport.resources";

    /**
     * 其值为路径、需要规范化的变量名列表
     */
    public static final String PROP_PATH_VARIABLES = "distro.tech.yigosupport.path-variables";

    public static YigoPropPreparationHelper.PrepareResult doPrepare(ConfigurableApplicationContext ctx) {
        ConfigurableEnvironment env = ctx.getEnvironment();
        Binder binder = Binder.get(env);

        // Property lookups in the helper go through the Spring environment, so ${...} values
        // resolve against the same sources as Spring. This is set before prepare runs.
        YigoPropPreparationHelper.setValueProvider(env::getProperty);
        // If the property is unset, the helper gets an empty list that can be changed.
        YigoPropPreparationHelper.setPathVariableList(binder.bind(PROP_PATH_VARIABLES, Bindable.listOf(String.class))
                .orElse(new ArrayList<>()));
        // If no resources are configured, an empty list that cannot be changed is passed on.
        List<String> resources = binder.bind(PROP_RESOURCES, Bindable.listOf(String.class))
                .orElse(Collections.emptyList());

        // Collects every bean of this type, whatever its name. Map order carries no meaning, so
        // the list is then sorted.
        List<YigoRawConfiger> configers = new ArrayList<>(ctx.getBeansOfType(YigoRawConfiger.class).values());
        // DependencySortCore.sort reorders the configurers by their declared dependencies before
        // prepare applies them.
        configers = DependencySortCore.sort(configers);

        try {
            // getBean throws if either config bean is missing or ambiguous. Neither case is caught
            // here.
            return YigoPropPreparationHelper.prepare(ctx, resources, configers, ctx.getBean(YigoCoreConfig.class),
                    ctx.getBean(DataSourceConfig.class));
        } catch (IOException e) {
            // The checked IOException is rethrown unchecked, so callers of doPrepare do not have
            // to declare it.
            throw MiscUtil.toRuntimeException(e);
        }
    }
}
