/*
 * Runs as the post-processing step for data-object execution-timeout tracking. It finds the
 * start-time entry registered for the context's document, removes it from ExecutionTimeoutManager
 * and leaves the data-object level, undoing what PreExecutionTimeoutProcess added.
 */
package com.vellelia.distro.tech.bootsupport.starter.mid.process;

import com.vellelia.distro.tech.bootsupport.starter.execctl.ExecutionTimeoutManager;
import com.vellelia.distro.tech.bootsupport.starter.execctl.model.StartTimeObject;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IServiceProcess;

public class PostExecutionTimeoutProcess implements IServiceProcess<DefaultContext> {
    /**
     * 执行调度后置处理
     * 
     * @param context
     */
    @Override
    public void process(DefaultContext context) {
        StartTimeObject startTimeObject = ExecutionTimeoutManager.getStartTimeObject(context.getDocument());
        ExecutionTimeoutManager.removeStartTimeObject(startTimeObject);
        ExecutionTimeoutManager.exitDataObject();
    }
}
