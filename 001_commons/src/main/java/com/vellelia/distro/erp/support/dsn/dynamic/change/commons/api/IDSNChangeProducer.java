/*
 * Contract for sending a complete multi-DSN configuration, returning a boolean result and allowed
 * to throw any Throwable.
 */
package com.vellelia.distro.erp.support.dsn.dynamic.change.commons.api;

import com.vellelia.distro.erp.support.dsn.dynamic.change.commons.config.MultiDSNConfig;

public interface IDSNChangeProducer {

    /**
     * 发送指定的多DSN配置
     *
     * @param multiDSNConfig 多dsn配置
     * @return boolean
     */
    boolean sendMsg(MultiDSNConfig multiDSNConfig) throws Throwable;

}
