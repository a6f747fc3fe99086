/*
 * Supplies a service filter that gives the service's parameter map to ContextUtil before the call
 * runs and calls ContextUtil.remove in its final step. Code running between those two hooks can
 * reach the map through ContextUtil. The other hooks do nothing.
 */
package com.vellelia.distro.tech.yigosupport.extension.utils.yigo.filter;

import com.vellelia.distro.tech.yigosupport.extension.intf.IExtServiceFilterProvider;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.ContextUtil;
import com.vellelia.yigo.mid.base.IServiceContext;
import com.vellelia.yigo.mid.service.IServiceFilter;

import java.util.Map;

/**
 * <pre>
 *      临时的上下文，跨越整个 请求/action
 * </pre>
 */
public class YigoExtServiceInfoPrepareFilterProvider implements IExtServiceFilterProvider {
    @Override
    public IServiceFilter getFilter() {
        // Each call returns a new filter; the filter has no fields, so separate instances behave
        // the same.
        return new YigoServiceInfoPrepareFilter();
    }

    public static class YigoServiceInfoPrepareFilter implements IServiceFilter {
        @Override
        public void preProcess(IServiceContext iServiceContext, Map<String, Object> map) throws Throwable {
            // Stores the map before the service body runs, so work done during the call can read
            // it.
            ContextUtil.set(map);
        }

        @Override
        public void postProcess(IServiceContext iServiceContext, Map<String, Object> map) throws Throwable {

        }

        @Override
        public void errorProcess(IServiceContext iServiceContext, Map<String, Object> map, Throwable throwable) throws Throwable {

        }

        @Override
        public void finalProcess(IServiceContext iServiceContext, Map<String, Object> map) throws Throwable {
            // Undoes the set from preProcess; the two calls must stay paired.
            ContextUtil.remove();
        }

        @Override
        public void checkSecurity(IServiceContext iServiceContext, Map<String, Object> map) throws Throwable {

        }
    }
}
