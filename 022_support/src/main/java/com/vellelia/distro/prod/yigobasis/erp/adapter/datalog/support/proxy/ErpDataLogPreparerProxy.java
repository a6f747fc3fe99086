/*
 * Static holder for the IErpDataLogPreparer used by ErpDataServiceProcess: getInstance throws
 * RuntimeException until setInstance has stored one, and setInstance may later replace it, or
 * clear it with null.
 */
package com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.proxy;

import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.intf.IErpDataLogPreparer;

/**
 * @Description 适配 ErpDataLogPreparer 过渡
 **/
public class ErpDataLogPreparerProxy {
    
    private static IErpDataLogPreparer INSTANCE;
    
    public static IErpDataLogPreparer getInstance(){
        if(null == INSTANCE) {
            throw new RuntimeException("IErpDataLogPreparer has not been initialization");
        }
        return INSTANCE;
    }
    public static void setInstance(IErpDataLogPreparer instance){
        INSTANCE = instance;
    }
}
