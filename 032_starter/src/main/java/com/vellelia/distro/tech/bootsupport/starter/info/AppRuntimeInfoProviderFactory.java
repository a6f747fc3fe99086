/*
 * Supplies the single built-in AppRuntimeInfoProvider. Its getInfo returns an Info object whose
 * environment dirty flag is null.
 */
package com.vellelia.distro.tech.bootsupport.starter.info;

import com.vellelia.distro.tech.bootsupport.starter.api.AppRuntimeInfoProvider;

/**
 * 提供 {@link AppRuntimeInfoProvider}: 默认实现不提供额外信息
 */
public class AppRuntimeInfoProviderFactory {

    private static final AppRuntimeInfoProvider DEFAULT_PROVIDER = new AppRuntimeInfoProvider() {
        @Override
        public Info getInfo() {
            Info info = new Info();
            // The flag is null, meaning unknown, rather than true or false.
            info.setEnvDirtyFlag(getEnvDirtyFlag());
            return info;
        }

        @Override
        public Boolean getEnvDirtyFlag() {
            return null;
        }
    };

    /**
     * Every call returns the same shared instance.
     */
    public static AppRuntimeInfoProvider getAppRuntimeInfoProvider() {
        return DEFAULT_PROVIDER;
    }
}
