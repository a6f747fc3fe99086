/*
 * Shared prefix for this module's YAML configuration keys.
 */
package com.vellelia.distro.erp.support.dsn.dynamic.change.commons.constant;

public class DSNChangeConstant {

    /**
     * 公共配置前缀
     */
    public static final String COMMON_YML_PREFIX = "distro.dsn.dynamic.change";
}
