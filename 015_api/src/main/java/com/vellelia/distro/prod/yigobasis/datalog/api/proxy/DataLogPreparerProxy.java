/*
 * Keeps one IDataLogPreparer in a static field; setInstance registers it and getInstance returns
 * it, throwing a RuntimeException while nothing or null is registered.
 */
package com.vellelia.distro.prod.yigobasis.datalog.api.proxy;

import com.vellelia.distro.prod.yigobasis.datalog.api.intf.IDataLogPreparer;

/**
 * 单据日志配置接口实现类
 */
public class DataLogPreparerProxy {

    private static IDataLogPreparer INSTANCE;

    public static IDataLogPreparer getInstance() {
        if (null == INSTANCE) {
            throw new RuntimeException("IDataLogRule has not been initialization");
        } else {
            return INSTANCE;
        }
    }

    public static void setInstance(IDataLogPreparer instance) {

        INSTANCE = instance;
    }
}
