/*
 * Holds one IDataLogDBIO implementation in a static field, registered through setInstance and
 * handed out by getInstance to code that saves or queries data logs.
 */
package com.vellelia.distro.prod.yigobasis.datalog.api.proxy;

import com.vellelia.distro.prod.yigobasis.datalog.api.intf.IDataLogDBIO;

/**
 * 获取数据操作日志接口实现类
 */
public class DataLogDBIOProxy {

    private static IDataLogDBIO INSTANCE;

    public static IDataLogDBIO getInstance() {

        if (null == INSTANCE) {
            throw new RuntimeException("IDataLogDBIO has not been initialization");
        } else {
            return INSTANCE;
        }
    }

    public static void setInstance(IDataLogDBIO instance) {

        INSTANCE = instance;
    }
}
