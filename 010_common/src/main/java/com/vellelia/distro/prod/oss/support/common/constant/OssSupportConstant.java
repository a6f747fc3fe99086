/*
 * Holds the shared prefix string for OSS support configuration keys.
 */
package com.vellelia.distro.prod.oss.support.common.constant;

public class OssSupportConstant {

    /**
     * OSS 配置前缀
     */
    public static final String OSS_SUPPORT_PREFIX = "distro.prod.components.oss-support";

}
