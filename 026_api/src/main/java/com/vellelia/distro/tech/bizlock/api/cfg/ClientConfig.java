/*
 * Holds the host and port of the remote lock service. The no-argument constructor leaves host null
 * and port 0 until the setters are called.
 */
package com.vellelia.distro.tech.bizlock.api.cfg;

/**
 * 远程锁服务的连接配置（distro.bizlock.remote.cfg.host / port）
 */
public class ClientConfig {
    private String host;
    private int port;

    public ClientConfig() {
    }

    public ClientConfig(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
