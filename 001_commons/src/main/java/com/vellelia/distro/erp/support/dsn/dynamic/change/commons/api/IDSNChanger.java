/*
 * Contract for applying a complete multi-DSN configuration supplied as a JSON string.
 */
package com.vellelia.distro.erp.support.dsn.dynamic.change.commons.api;

public interface IDSNChanger {

    /**
     * 修改多dsn配置
     *
     * @param multiDSNConfigJSONStr 包含多dsn完整配置的JSON字符串
     */
    void changeMultiDSNConfig(String multiDSNConfigJSONStr) throws Throwable;

}
