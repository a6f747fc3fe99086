/*
 * Holds the connection properties that a multi-DSN setup can give once for all data sources and
 * that each DSNItem may override. YigoDSNChanger reads user, password, dbType, driver,
 * connectionType and dbFactory, in that order. For each one it takes the item's own value unless
 * that value is blank, and otherwise falls back to the value of the same name on MultiDSNConfig.
 */
package com.vellelia.distro.erp.support.dsn.dynamic.change.commons.config;

/**
 * 多dsn公用连接属性
 */
public class DSNItemTemplate {

    /**
     * A blank value, for example " ", counts as unset in YigoDSNChanger. The shared user is then
     * used, or "" if that is also null.
     */
    private String user;

    private String password;

    private String dbType;

    private String connectionType;

    private String dbFactory;

    private String driver;

    private String driverExt;

    private String extConfig;

    private String extConfig2;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDbType() {
        return dbType;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    public String getDbFactory() {
        return dbFactory;
    }

    public void setDbFactory(String dbFactory) {
        this.dbFactory = dbFactory;
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public String getDriverExt() {
        return driverExt;
    }

    public void setDriverExt(String driverExt) {
        this.driverExt = driverExt;
    }

    public String getExtConfig() {
        return extConfig;
    }

    public void setExtConfig(String extConfig) {
        this.extConfig = extConfig;
    }

    public String getExtConfig2() {
        return extConfig2;
    }

    public void setExtConfig2(String extConfig2) {
        this.extConfig2 = extConfig2;
    }
}
