/*
 * Parses a multi-DSN JSON configuration and applies each listed data source in turn. For each one
 * it builds a Properties set and hands it to DSNManager under the item's name. Every property
 * except Name and URL resolves in order: the item's non-blank value, then the shared top-level
 * value, then an empty string. None of them is ever null.
 */
package com.vellelia.distro.erp.support.dsn.dynamic.change.server.changer;

import com.alibaba.fastjson.JSON;
import com.vellelia.distro.erp.support.dsn.dynamic.change.commons.api.IDSNChanger;
import com.vellelia.distro.erp.support.dsn.dynamic.change.commons.config.DSNItem;
import com.vellelia.distro.erp.support.dsn.dynamic.change.commons.config.MultiDSNConfig;
import com.vellelia.yes.mid.connection.DSNManager;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 将多dsn配置应用到本程序的 DSN 设置: 每个 dsn 按名称替换, dsn 自身未填的属性取公用属性
 */
@Component
public class YigoDSNChanger implements IDSNChanger {

    private static final Logger logger = LoggerFactory.getLogger(YigoDSNChanger.class);

    @Override
    public void changeMultiDSNConfig(String multiDSNConfigJSONStr) throws Throwable {
        // fastjson maps the JSON keys onto the bean properties of MultiDSNConfig, including the
        // shared properties that the fallbacks below read.
        MultiDSNConfig config = JSON.parseObject(multiDSNConfigJSONStr, MultiDSNConfig.class);
        // Items are applied one by one. If one item throws, the earlier items stay switched and
        // the later ones are left as they were.
        for (DSNItem item : config.getDsnItems()) {
            Properties settings = new Properties();
            // Properties rejects null values, so an item without a name makes this line throw and
            // stops the loop.
            settings.setProperty("Name", item.getName());
            settings.setProperty("URL", StringUtils.defaultString(item.getUrl()));
            // For example, an item user of "  " with a shared user of "sa" gives "sa". If both are
            // null, the result is "".
            settings.setProperty("User", StringUtils.defaultIfBlank(item.getUser(), StringUtils.defaultString(config.getUser())));
            settings.setProperty("Password", StringUtils.defaultIfBlank(item.getPassword(), StringUtils.defaultString(config.getPassword())));
            settings.setProperty("DBType", StringUtils.defaultIfBlank(item.getDbType(), StringUtils.defaultString(config.getDbType())));
            settings.setProperty("Driver", StringUtils.defaultIfBlank(item.getDriver(), StringUtils.defaultString(config.getDriver())));
            settings.setProperty("ConnectionType", StringUtils.defaultIfBlank(item.getConnectionType(), StringUtils.defaultString(config.getConnectionType())));
            settings.setProperty("DBFactory", StringUtils.defaultIfBlank(item.getDbFactory(), StringUtils.defaultString(config.getDbFactory())));
            // The settings are stored under the item's name, so an item replaces whatever
            // DSNManager held for that name.
            DSNManager.getInstance().put(item.getName(), settings);
            // Only the name and URL are logged; the password in the settings is not written out.
            logger.info("DSN {} 已切换: {}", item.getName(), settings.getProperty("URL"));
        }
    }
}
