/*
 * Runs after each service call: when the document number rule dictionary is saved it clears the
 * cached no-fields configuration through ErpDataLogUtil, and then it passes the context and
 * arguments to each external log handler. Handlers are found through ServiceLoader and kept in a
 * static list that every instance shares. finalProcess removes the per-thread DataLogDiffVO list
 * so that a pooled thread does not carry it into its next request. preProcess, errorProcess and
 * checkSecurity do nothing.
 */
package com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.filter;

import com.alibaba.fastjson.JSONObject;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.intf.IExternalLogHandler;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.struc.DataLogDiffVO;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.util.ErpDataLogUtil;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.base.IServiceContext;
import com.vellelia.yigo.mid.service.IServiceFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

public class ErpDataLogServiceFilter implements IServiceFilter {

    /**
     * 数据临时对象,每次服务请求结束,都会清空
     */
    public static final ThreadLocal<List<DataLogDiffVO>> threadLocalDatas = new ThreadLocal<>();
    /** 单据编号规则表单标识 */
    private static final String DOC_NUMBER_RULE_FORMKEY = "DocumentNumberRule";
    /** 字典保存操作 */
    private static final String DICT_SAVE_OPT_KEY = "DICSAVE";

    /**
     * 扩展的外部日志的具体处理list
     */
    private static List<IExternalLogHandler> IExternalLogHandlerImplList;

    /**
     * Only the first construction fills the shared handler list from the META-INF/services
     * registrations. Later instances see a non-null list and reuse it, so providers are discovered
     * once.
     */
    public ErpDataLogServiceFilter() {
        if (null == IExternalLogHandlerImplList) {
            ErpDataLogServiceFilter.IExternalLogHandlerImplList = new ArrayList<IExternalLogHandler>();
            ServiceLoader<IExternalLogHandler> handlerSet = ServiceLoader.load(IExternalLogHandler.class);
            for (IExternalLogHandler handler : handlerSet) {
                ErpDataLogServiceFilter.IExternalLogHandlerImplList.add(handler);
            }
        }
    }

    @Override
    public void preProcess(IServiceContext context, Map<String, Object> args) {
    }

    @Override
    public void postProcess(IServiceContext context, Map<String, Object> args) {
	// getFormKey exists only on DefaultContext, so the cache check is skipped for other context
	// types.
	if (context instanceof DefaultContext) {
	    String sysOpt = this.getSysOpt(args);
	    // 单据编号规则字典保存时清除缓存的配置
	    if (DOC_NUMBER_RULE_FORMKEY.equals(((DefaultContext) context).getFormKey())
	            && DICT_SAVE_OPT_KEY.equalsIgnoreCase(sysOpt)) {
		ErpDataLogUtil.clearNoFieldsCache();
	    }
	}
	// Handlers run in ServiceLoader order for every context type. An exception from one handler
	// leaves postProcess and skips the handlers after it.
	for (IExternalLogHandler handler : IExternalLogHandlerImplList) {
	    handler.save(context, args);
	}
    }

    /**
     * 获取操作状态
     * 
     * @param args
     * @return
     */
    private String getSysOpt(Map<String, Object> args) {
	String sysOpt = "";
	// Returns "" when headinfos is absent or has no Sys_Opt. headinfos is parsed as JSON from its
	// toString(), and a non-string Sys_Opt value fails the String cast.
	if (null != args.get("headinfos")) {
	    JSONObject headInfos = (JSONObject) JSONObject.parse(args.get("headinfos").toString());
	    if (null != headInfos.get("Sys_Opt")) {
		sysOpt = (String) headInfos.get("Sys_Opt");
	    }
	}
	return sysOpt;
    }

    @Override
    public void errorProcess(IServiceContext context, Map<String, Object> args, Throwable ex) {
    }

    @Override
    public void finalProcess(IServiceContext context, Map<String, Object> args) {
	threadLocalDatas.remove();
    }

    @Override
    public void checkSecurity(IServiceContext context, Map<String, Object> args) {
    }

    @Override
    public int getOrder() {
	return 991;
    }

}
