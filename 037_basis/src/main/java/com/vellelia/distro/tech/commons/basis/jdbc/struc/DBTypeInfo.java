/*
 * Mutable bean that describes a database kind: the JDBC URL pattern that identifies it, its type
 * and subtype names, and its driver class name.
 */
package com.vellelia.distro.tech.commons.basis.jdbc.struc;

/**
 * dbTypeInfo.yml 中的一行: JDBC URL 前缀对应的数据库类型与驱动
 */
public class DBTypeInfo {
    /**
     * Kept as plain text; nothing in this class matches it against a URL.
     */
    private String jdbcUrlPattern;
    private String dbType;
    private String subType;
    private String dbDriver;

    public String getJdbcUrlPattern() {
        return jdbcUrlPattern;
    }

    public void setJdbcUrlPattern(String jdbcUrlPattern) {
        this.jdbcUrlPattern = jdbcUrlPattern;
    }

    public String getDbType() {
        return dbType;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public String getDbDriver() {
        return dbDriver;
    }

    public void setDbDriver(String dbDriver) {
        this.dbDriver = dbDriver;
    }
}
