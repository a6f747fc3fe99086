/*
 * Static slot for the single IDSNChanger. getInstance returns null until setInstance stores one,
 * and each later call replaces it.
 */
package com.vellelia.distro.erp.support.dsn.dynamic.change.commons.register;

import com.vellelia.distro.erp.support.dsn.dynamic.change.commons.api.IDSNChanger;

public class DSNChangeRegister {

    public static IDSNChanger INSTANCE = null;

    public static IDSNChanger getInstance(){
        return INSTANCE;
    }

    public static void setInstance(IDSNChanger instance) {
        INSTANCE = instance;
    }
}
