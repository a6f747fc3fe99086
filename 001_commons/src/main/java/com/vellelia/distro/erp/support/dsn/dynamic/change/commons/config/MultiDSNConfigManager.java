/*
 * Process-wide holder for the current multi-DSN configuration and a separately stored signature
 * string, reached through one shared instance.
 */
package com.vellelia.distro.erp.support.dsn.dynamic.change.commons.config;

/**
 * 多dsn的配置统一存放在manager中
 */
public class MultiDSNConfigManager {

    private static MultiDSNConfigManager INSTANCE = null;

    private String signature;

    private MultiDSNConfig multiDSNConfig;

    /**
     * Creates the instance lazily on the first call; the method is synchronized so that two
     * threads calling it at the same time cannot create two instances.
     */
    public static synchronized MultiDSNConfigManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new MultiDSNConfigManager();
        }
        return INSTANCE;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public MultiDSNConfig getMultiDSNConfig() {
        return multiDSNConfig;
    }

    public void setMultiDSNConfig(MultiDSNConfig multiDSNConfig) {
        this.multiDSNConfig = multiDSNConfig;
    }
}
