/*
 * Static slot for the single IDSNChangeProducer. getInstance returns null until setInstance stores
 * one, and the public field can also be assigned directly.
 */
package com.vellelia.distro.erp.support.dsn.dynamic.change.commons.register;

import com.vellelia.distro.erp.support.dsn.dynamic.change.commons.api.IDSNChangeProducer;

public class DSNChangeProducerRegister {

    public static IDSNChangeProducer INSTANCE = null;

    public static IDSNChangeProducer getInstance(){
        return INSTANCE;
    }

    public static void setInstance(IDSNChangeProducer instance) {
        INSTANCE = instance;
    }
}
