/*
 * Registers DataLogOperateService with the extension framework under the service prefix DATALOG.
 */
package com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.yigoext;

import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.yigoext.service.DataLogOperateService;
import com.vellelia.distro.tech.yigosupport.extension.base.IExtServiceWrapper;
import com.vellelia.distro.tech.yigosupport.extension.intf.IExtServiceWrapperService;

public class DataLogServiceWrapperRegisery implements IExtServiceWrapperService {
    @Override
    public String getServicePrefix() {
        return "DATALOG";
    }

    @Override
    public Class<? extends IExtServiceWrapper>[] getWrappers() {
        // Only DataLogOperateService is registered under this prefix.
        return new Class[]{DataLogOperateService.class};
    }
}
