/*
 * Keeps one IDataLogSaveTask in a static field for callers that queue logs; setInstance must come
 * first, since getInstance throws while the field is null.
 */
package com.vellelia.distro.prod.yigobasis.datalog.api.proxy;

import com.vellelia.distro.prod.yigobasis.datalog.api.intf.IDataLogSaveTask;

/**
 * 数据日志保存接口
 */
public class DataLogSaveTaskProxy {

    private static IDataLogSaveTask INSTANCE;

    public static IDataLogSaveTask getInstance() {
        if (null == INSTANCE) {
            throw new RuntimeException("IDataLogSaveTask has not been initialization");
        } else {
            return INSTANCE;
        }
    }

    public static void setInstance(IDataLogSaveTask instance) {

        INSTANCE = instance;
    }
}
