/*
 * Serializes a MultiDSNConfig to JSON with fastjson and passes the string to the changer held in
 * DSNChangeRegister.
 */
package com.vellelia.distro.erp.support.dsn.dynamic.change.commons.util;

import com.alibaba.fastjson.JSON;
import com.vellelia.distro.erp.support.dsn.dynamic.change.commons.config.MultiDSNConfig;
import com.vellelia.distro.erp.support.dsn.dynamic.change.commons.register.DSNChangeRegister;

public class DSNChangeUtil {

    /**
     * Returns true whenever the changer does not throw. If no changer has been registered, the
     * call on the null instance throws NullPointerException.
     */
    public static boolean changeMultiDSNConfig(MultiDSNConfig multiDSNConfig) throws Throwable {
        String multiDSNConfigJSONStr = JSON.toJSONString(multiDSNConfig);
        DSNChangeRegister.getInstance().changeMultiDSNConfig(multiDSNConfigJSONStr);
        return true;
    }

}
