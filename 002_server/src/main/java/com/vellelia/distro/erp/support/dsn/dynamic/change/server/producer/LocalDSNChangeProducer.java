/*
 * Applies the configuration in-process instead of publishing it to a broker. It is active when
 * distro.dsn.dynamic.change.primary is local or unset, returns the result of
 * DSNChangeUtil.changeMultiDSNConfig, and lets any Throwable from that call propagate.
 */
package com.vellelia.distro.erp.support.dsn.dynamic.change.server.producer;

import com.vellelia.distro.erp.support.dsn.dynamic.change.commons.api.IDSNChangeProducer;
import com.vellelia.distro.erp.support.dsn.dynamic.change.commons.config.MultiDSNConfig;
import com.vellelia.distro.erp.support.dsn.dynamic.change.commons.util.DSNChangeUtil;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * 本地多数据源切换生产者
 *
 */
@Component
@ConditionalOnProperty(name = "distro.dsn.dynamic.change.primary",havingValue = "local",matchIfMissing = true)
public class LocalDSNChangeProducer implements IDSNChangeProducer {

    @Override
    public boolean sendMsg(MultiDSNConfig multiDSNConfig) throws Throwable {
        return  DSNChangeUtil.changeMultiDSNConfig(multiDSNConfig);
    }
}
