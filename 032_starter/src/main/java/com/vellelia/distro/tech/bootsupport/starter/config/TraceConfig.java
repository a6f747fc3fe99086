/*
 * Spring binds properties under yigoee.tech.bootsupport.trace into this bean. The nested Db object
 * holds the SLF4J level used for SQL logging, which defaults to DEBUG.
 */
package com.vellelia.distro.tech.bootsupport.starter.config;

import org.slf4j.event.Level;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * 跟踪(日志)相关配置, 绑定 yigoee.tech.bootsupport.trace
 */
@Configuration
@ConfigurationProperties(prefix = "yigoee.tech.bootsupport.trace")
public class TraceConfig {

    /**
     * 数据库访问的跟踪配置
     */
    private Db db = new Db();

    public Db getDb() {
        return db;
    }

    public void setDb(Db db) {
        this.db = db;
    }

    /**
     * Bound from the db sub-key. For example, a log-level value of INFO replaces the DEBUG
     * default, and a Db that is never configured still has DEBUG.
     */
    public static class Db {
        /**
         * 输出 SQL 日志的级别
         */
        private Level logLevel = Level.DEBUG;

        public Level getLogLevel() {
            return logLevel;
        }

        public void setLogLevel(Level logLevel) {
            this.logLevel = logLevel;
        }
    }
}
