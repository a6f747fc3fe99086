/*
 * Binds the distro.tech.yigosupport.core properties into string settings with defaults, and also
 * serves as the key source for EncryptImpl. After Spring has bound the properties, the
 * @PostConstruct method registers this instance through EncryptImpl.initConfiger. From then on
 * EncryptImpl reads the keys through getEncryptKeys.
 */
package com.vellelia.distro.tech.bootsupport.starter.config;

import com.vellelia.distro.tech.bootsupport.starter.datasource.DataSourceAwareDBManagerFactory;
import com.vellelia.distro.tech.yigosupport.extension.base.log.LogSvrSlf4j;
import com.vellelia.distro.tech.yigosupport.extension.exttools.sdk.EncryptImpl;

import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "distro.tech.yigosupport.core")
public class YigoCoreConfig implements EncryptImpl.Configer {

    /**
     * No default; stays null when no solutions are configured.
     */
    private List<String> solutions;
    private String cache = "ehcache";
    /**
     * Flags such as kick and debug are kept as strings ("true"), not booleans, so they are passed
     * on as text.
     */
    private String kick = "true";
    private String dsn = "DSN";
    /**
     * Holds a class name rather than an instance; the default is the SLF4J-backed log server.
     */
    private String logsvr = LogSvrSlf4j.class.getName();
    private String debug = "true";
    /**
     * Also a class name; the default is this starter's DataSourceAwareDBManagerFactory.
     */
    private String dbFactory = DataSourceAwareDBManagerFactory.class.getName();
    private String connectionType = "jdbc";
    /**
     * Empty unless configured.
     */
    private String externalBaseUrl = "";
    /**
     * Comma-separated seeds of the yigo2ext encryption keys; the first one encrypts. No default.
     */
    private String encryptKeys;

    public List<String> getSolutions() {
        return solutions;
    }

    public void setSolutions(List<String> solutions) {
        this.solutions = solutions;
    }

    public String getCache() {
        return cache;
    }

    public void setCache(String cache) {
        this.cache = cache;
    }

    public String getKick() {
        return kick;
    }

    public void setKick(String kick) {
        this.kick = kick;
    }

    public String getDsn() {
        return dsn;
    }

    public void setDsn(String dsn) {
        this.dsn = dsn;
    }

    public String getLogsvr() {
        return logsvr;
    }

    public void setLogsvr(String logsvr) {
        this.logsvr = logsvr;
    }

    public String getDebug() {
        return debug;
    }

    public void setDebug(String debug) {
        this.debug = debug;
    }

    public String getDbFactory() {
        return dbFactory;
    }

    public void setDbFactory(String dbFactory) {
        this.dbFactory = dbFactory;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    public String getExternalBaseUrl() {
        return externalBaseUrl;
    }

    public void setExternalBaseUrl(String externalBaseUrl) {
        this.externalBaseUrl = externalBaseUrl;
    }

    @Override
    public String getEncryptKeys() {
        return encryptKeys;
    }

    public void setEncryptKeys(String encryptKeys) {
        this.encryptKeys = encryptKeys;
    }

    @PostConstruct
    void initEncryptConfiger() {
        EncryptImpl.initConfiger(this);
    }

}
