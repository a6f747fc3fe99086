/*
 * Contract called by ErpDataServiceProcess, through ErpDataLogPreparerProxy, with the context and
 * an operation type.
 */
package com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.intf;

import com.vellelia.yigo.mid.base.DefaultContext;

/**
 * @Description 保存日志接口
 **/
public interface IErpDataLogPreparer {

    void prepare(DefaultContext ctx, String optType);
}
