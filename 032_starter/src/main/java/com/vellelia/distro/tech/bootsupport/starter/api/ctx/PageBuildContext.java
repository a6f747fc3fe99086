/*
 * Holds the Yigo DefaultContext used while building a page, through one plain getter and setter.
 * The value may be null when the instance is not ready.
 */
package com.vellelia.distro.tech.bootsupport.starter.api.ctx;

import com.vellelia.yigo.mid.base.DefaultContext;

/**
 * 页面构建上下文, 供 {@link com.vellelia.distro.tech.bootsupport.starter.api.YigoClientPageVariableProvider} 使用
 */
public class PageBuildContext {

    /**
     * Yigo 上下文; 实例未就绪时为 null
     */
    private DefaultContext defaultContext;

    public DefaultContext getDefaultContext() {
        return defaultContext;
    }

    public void setDefaultContext(DefaultContext defaultContext) {
        this.defaultContext = defaultContext;
    }
}
