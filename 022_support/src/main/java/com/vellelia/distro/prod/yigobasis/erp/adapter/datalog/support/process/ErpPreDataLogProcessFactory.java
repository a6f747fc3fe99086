/*
 * Factory that returns a new ErpDataServiceProcess on each getServiceProcess call, each one
 * carrying the operation type given to this factory's constructor.
 */
package com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.process;

import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IServiceProcess;
import com.vellelia.yigo.mid.service.IServiceProcessFactory;

/**
 * @Description: 处理工厂
 */
public class ErpPreDataLogProcessFactory implements IServiceProcessFactory {
    
    
	private String optType;

    public ErpPreDataLogProcessFactory(String optType) {
		this.optType = optType;
	}

	@Override
	public IServiceProcess<DefaultContext> getServiceProcess() {
		return new ErpDataServiceProcess(optType);
	}
}
