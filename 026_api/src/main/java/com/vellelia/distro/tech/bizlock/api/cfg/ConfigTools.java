/*
 * Keeps one shared ClientConfig in a static field, so getConfig returns null until setConfig has
 * been called.
 */
package com.vellelia.distro.tech.bizlock.api.cfg;

public class ConfigTools {
    private static ClientConfig config;


    public static ClientConfig getConfig() {
        return config;
    }

    public static void setConfig(ClientConfig config) {
        ConfigTools.config = config;
    }
}
