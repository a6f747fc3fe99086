/*
 * Runs as the pre-processing step for data-object execution-timeout tracking. It enters the
 * context's data object in ExecutionTimeoutManager, builds a start-time entry for the document
 * from the returned execution point and registers it.
 */
package com.vellelia.distro.tech.bootsupport.starter.mid.process;

import com.vellelia.distro.tech.bootsupport.starter.execctl.ExecutionTimeoutManager;
import com.vellelia.distro.tech.bootsupport.starter.execctl.model.StartTimeObject;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IServiceProcess;

public class PreExecutionTimeoutProcess implements IServiceProcess<DefaultContext> {
    /**
     * 执行调度前置处理
     * 
     * @param context
     * @throws Throwable
     */
    @Override
    public void process(DefaultContext context) throws Throwable {
        // PostExecutionTimeoutProcess later finds this entry again by the same document.
        String executionPoint = ExecutionTimeoutManager.enterDataObject(context.getDataObject());
        StartTimeObject startTimeObject = StartTimeObject.buildDataObjectStartTimeObject(context.getDocument(),
                executionPoint);
        ExecutionTimeoutManager.addStartTimeObject(startTimeObject);
    }
}
