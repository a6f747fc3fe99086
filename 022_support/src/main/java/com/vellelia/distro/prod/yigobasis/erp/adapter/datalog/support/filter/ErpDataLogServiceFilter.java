/*
 * Runs after service calls as a service filter. When the call saves the document-number-rule
 * form's dictionary (Sys_Opt DICSAVE), it clears ErpDataLogUtil's cache through
 * clearNoFieldsCache. It then passes the context and parameter map to every IExternalLogHandler
 * found by ServiceLoader. The handler list is static and filled on first construction, so all
 * filter instances share it. finalProcess removes the thread-local map, getOrder returns 991, and
 * the pre, error and security hooks do nothing.
 */
package com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.filter;

import com.alibaba.fastjson.JSONObject;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.intf.IExternalLogHandler;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.util.ErpDataLogUtil;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.base.IServiceContext;
import com.vellelia.yigo.mid.service.IServiceFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * @Description 日志记录
 **/
public class ErpDataLogServiceFilter implements IServiceFilter {
    
    /**
     * Per-thread map shared through this public field; finalProcess removes it so values left by
     * one call are not seen by a later call on the same thread.
     */
    public static final ThreadLocal<Map<String, Object>> threadLocalDatas = new ThreadLocal<Map<String, Object>>();

    private static Map<String, String> docNoMap;

    private static final String DOC_NUMBER_RULE_FORMKEY = "DocumentNumberRule";
    private static final String DICT_SAVE_OPT_KEY = "DICSAVE";

    private static List<IExternalLogHandler> IExternalLogHandlerImplList ;
    
    public ErpDataLogServiceFilter() {
        // Only the first construction loads handlers; later instances keep the list already built.
        if (null == IExternalLogHandlerImplList) {
            IExternalLogHandlerImplList = new ArrayList<>();
            ServiceLoader<IExternalLogHandler> handlerSet = ServiceLoader.load(IExternalLogHandler.class);
            for (IExternalLogHandler handler : handlerSet ) {
                IExternalLogHandlerImplList.add(handler);
            }
        }
    }
    
    @Override
    public void preProcess(IServiceContext iServiceContext, Map<String, Object> map) {

    }

    @Override
    public void postProcess(IServiceContext context, Map<String, Object> map) {
        // A context that is not a DefaultContext skips the cache check but still reaches the
        // handlers below.
        if(context instanceof DefaultContext) {
            String sysOpt = getSysOpt(map);
            // Sys_Opt is compared ignoring case, so "DicSave" also matches.
            if(DOC_NUMBER_RULE_FORMKEY.equals(((DefaultContext)context).getFormKey()) && DICT_SAVE_OPT_KEY.equalsIgnoreCase(sysOpt)){
                ErpDataLogUtil.clearNoFieldsCache();
            }
        }

        for (IExternalLogHandler handler : IExternalLogHandlerImplList) {
            handler.save(context, map);
        }
    }

    private String getSysOpt(Map<String, Object> map){
        // Defaults to "" when headinfos or Sys_Opt is absent; headinfos is parsed from its
        // toString() as a fastjson object, and a Sys_Opt that is not a string fails the String
        // cast.
        String sysOpt="";
        if(null != map.get("headinfos")){
            JSONObject headInfos = (JSONObject) JSONObject.parse(map.get("headinfos").toString());
            if(null!=headInfos.get("Sys_Opt")){
                sysOpt=(String)headInfos.get("Sys_Opt");
            }
        }
        return sysOpt;
    }

    @Override
    public void errorProcess(IServiceContext iServiceContext, Map<String, Object> map, Throwable throwable) {

    }

    @Override
    public void finalProcess(IServiceContext iServiceContext, Map<String, Object> map) {
        threadLocalDatas.remove();
    }

    @Override
    public void checkSecurity(IServiceContext iServiceContext, Map<String, Object> map) throws Throwable {

    }

    @Override
    public int getOrder() {
        return 991;
    }
}
