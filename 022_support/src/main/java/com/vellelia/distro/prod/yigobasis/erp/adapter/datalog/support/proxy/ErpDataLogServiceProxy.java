/*
 * Set-once static holder for the ErpDataLogService implementation: getInstance throws
 * RuntimeException until setInstance stores a service. Once one is stored, any further setInstance
 * throws and names the class already held, so the first registration stays in place.
 */
package com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.proxy;

import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.service.ErpDataLogService;

/**
 * @Description 适配 ErpDataLogService 过渡
 **/
public class ErpDataLogServiceProxy {

    private static ErpDataLogService erpDataLogService = null;

    public static ErpDataLogService getInstance() {
        if (null == erpDataLogService) {
            throw new RuntimeException("ErpDataLogService has not been inited");
        }
        return erpDataLogService;
    }

    public static void setInstance( ErpDataLogService erpDataLogService) {
        if (null != ErpDataLogServiceProxy.erpDataLogService) {
            throw new RuntimeException("ErpDataLogService has been inited,class:" +ErpDataLogServiceProxy.erpDataLogService.getClass().getName());
        }
        ErpDataLogServiceProxy.erpDataLogService = erpDataLogService;
    }
}
