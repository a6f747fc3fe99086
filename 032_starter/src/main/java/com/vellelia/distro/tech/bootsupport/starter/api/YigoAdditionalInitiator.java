package com.vellelia.distro.tech.bootsupport.starter.api;

import com.vellelia.yigo.mid.base.DefaultContext;

/**
 * Yigo 启动初始化入口，可用于启动时嵌入自定义代码
 */
public interface YigoAdditionalInitiator {
    /**
     * 初始化
     *
     * @param defaultContext Yigo 本地上下文
     * @throws Throwable 如果发生异常
     */
    void init(DefaultContext defaultContext) throws Throwable;
}
