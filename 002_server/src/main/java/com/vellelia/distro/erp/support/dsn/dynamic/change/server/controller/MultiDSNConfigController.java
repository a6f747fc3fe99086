/*
 * Exposes two read-only GET endpoints over the shared MultiDSNConfigManager instance: one returns
 * its signature string, and the other returns the current MultiDSNConfig, which the web layer
 * serialises into the response body.
 */
package com.vellelia.distro.erp.support.dsn.dynamic.change.server.controller;

import com.vellelia.distro.erp.support.dsn.dynamic.change.commons.config.MultiDSNConfig;
import com.vellelia.distro.erp.support.dsn.dynamic.change.commons.config.MultiDSNConfigManager;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 多数据源服务端controller类
 *
 */
@RestController
public class MultiDSNConfigController {

    /**
     * 获取当前状态
     * @return
     */
    @GetMapping("multiDSNConfig/getSignature")
    public String getMultiDSNConfigSignature(){
        // Reads from the shared manager on every request and caches nothing here, so the value
        // matches whatever the manager holds at call time.
        String signature = MultiDSNConfigManager.getInstance().getSignature();
        return signature;
    }

    /**
     * 获取当前多数据源配置
     * @return
     */
    @GetMapping("multiDSNConfig/getMultiDSNConfig")
    public MultiDSNConfig getMultiDSNConfig(){
        MultiDSNConfig multiDSNConfig = MultiDSNConfigManager.getInstance().getMultiDSNConfig();
        return multiDSNConfig;
    }
}
