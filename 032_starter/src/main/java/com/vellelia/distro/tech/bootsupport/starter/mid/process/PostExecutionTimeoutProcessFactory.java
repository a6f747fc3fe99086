/*
 * Supplies the post-processing step for execution-timeout tracking, creating a new
 * PostExecutionTimeoutProcess on every call so no instance is shared between calls.
 */
package com.vellelia.distro.tech.bootsupport.starter.mid.process;

import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IServiceProcess;
import com.vellelia.yigo.mid.service.IServiceProcessFactory;

public class PostExecutionTimeoutProcessFactory implements IServiceProcessFactory {
    /**
     * 获得后置调度处理类
     * @return
     */
    @Override
    public IServiceProcess<DefaultContext> getServiceProcess() {
        return new PostExecutionTimeoutProcess();
    }
}
