/*
 * Carries one complete multi-DSN configuration: the inherited DSNItemTemplate properties plus a
 * list of extension configs, a list of DSN routing items and a signature string. It is the type
 * the producer sends, and DSNChangeUtil serializes it to JSON for the changer.
 */
package com.vellelia.distro.erp.support.dsn.dynamic.change.commons.config;

import java.util.List;

public class MultiDSNConfig extends DSNItemTemplate {

    /**
     * 扩展配置信息
     */
    private List<ExtConfig> extConfigs;

    /**
     * 多dsn路由配置参数
     */
    private List<DSNItem> dsnItems;

    private String signature;

    public List<ExtConfig> getExtConfigs() {
        return extConfigs;
    }

    public void setExtConfigs(List<ExtConfig> extConfigs) {
        this.extConfigs = extConfigs;
    }

    public List<DSNItem> getDsnItems() {
        return dsnItems;
    }

    public void setDsnItems(List<DSNItem> dsnItems) {
        this.dsnItems = dsnItems;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
