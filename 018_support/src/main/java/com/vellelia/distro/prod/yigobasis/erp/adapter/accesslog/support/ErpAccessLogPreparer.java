/*
 * Access-log preparer that accepts every call and does no preparation, so it changes neither the
 * context nor the parameters.
 */
package com.vellelia.distro.prod.yigobasis.erp.adapter.accesslog.support;

import com.vellelia.distro.prod.components.accesslog.api.intf.IAccessLogPreparer;
import com.vellelia.yigo.mid.base.IServiceContext;

import java.util.Map;

public class ErpAccessLogPreparer implements IAccessLogPreparer {
    @Override
    public void doPrepare(IServiceContext context, Map<String, Object> params) {
        // nothing to do
    }

    @Override
    public boolean support(IServiceContext context, Map<String, Object> params) {
        return true;
    }
}
