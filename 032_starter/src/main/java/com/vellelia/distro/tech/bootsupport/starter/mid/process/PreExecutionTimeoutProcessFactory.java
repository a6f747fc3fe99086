/*
 * Supplies the pre-processing step for execution-timeout tracking, returning a fresh
 * PreExecutionTimeoutProcess on each call; it pairs with the post-processing factory.
 */
package com.vellelia.distro.tech.bootsupport.starter.mid.process;

import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IServiceProcess;
import com.vellelia.yigo.mid.service.IServiceProcessFactory;

public class PreExecutionTimeoutProcessFactory implements IServiceProcessFactory {
    /**
     * 获得前置调度处理类
     * @return
     */
    @Override
    public IServiceProcess<DefaultContext> getServiceProcess() {
        return new PreExecutionTimeoutProcess();
    }
}
