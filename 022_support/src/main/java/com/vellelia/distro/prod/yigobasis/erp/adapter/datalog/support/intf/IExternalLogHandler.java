/*
 * Extension point loaded by ServiceLoader in ErpDataLogServiceFilter; save receives each call's
 * context and parameter map during postProcess.
 */
package com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.intf;

import com.vellelia.yigo.mid.base.IServiceContext;

import java.util.Map;

/**
 * @Description: 外部日志处理接口
 */
public interface IExternalLogHandler {

	void save(IServiceContext iServiceContext, Map<String, Object> map);
}
