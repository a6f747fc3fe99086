/*
 * Service process that hands its context, plus the operation type fixed at construction, to the
 * preparer held in ErpDataLogPreparerProxy; process throws RuntimeException if none has been set.
 */
package com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.process;

import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.proxy.ErpDataLogPreparerProxy;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IServiceProcess;

/**
 * @Description: 保存前处理过程
 */
public class ErpDataServiceProcess implements IServiceProcess<DefaultContext> {
	
	private String optType;

	public ErpDataServiceProcess(String optType) {
		this.optType = optType;
	}
	@Override
	public void process(DefaultContext ctx) {
		ErpDataLogPreparerProxy.getInstance().prepare(ctx, optType);
	}
}
