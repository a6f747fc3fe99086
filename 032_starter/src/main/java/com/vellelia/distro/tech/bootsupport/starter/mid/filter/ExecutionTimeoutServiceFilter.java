package com.vellelia.distro.tech.bootsupport.starter.mid.filter;

import com.vellelia.distro.tech.bootsupport.starter.execctl.ExecutionTimeoutManager;
import com.vellelia.distro.tech.bootsupport.starter.execctl.model.StartTimeObject;
import com.vellelia.yigo.mid.base.IServiceContext;
import com.vellelia.yigo.mid.service.IServiceFilter;

import java.util.Map;

/**
 * Tracks service execution time. preProcess starts the thread's timeout state, enters the service
 * and registers a start-time object with ExecutionTimeoutManager. finalProcess then removes that
 * object, exits the service and clears the thread's state.
 */
public class ExecutionTimeoutServiceFilter implements IServiceFilter {

    private StartTimeObject startTimeObject;

    @Override
    public void preProcess(IServiceContext serviceContext, Map<String, Object> args) throws Throwable {
        ExecutionTimeoutManager.init();
        ExecutionTimeoutManager.enterService(serviceContext, args);
        startTimeObject = StartTimeObject.buildServiceStartTimeObject();
        ExecutionTimeoutManager.addStartTimeObject(startTimeObject);
    }

    @Override
    public void postProcess(IServiceContext iServiceContext, Map<String, Object> args) throws Throwable {
    }

    @Override
    public void errorProcess(IServiceContext iServiceContext, Map<String, Object> map, Throwable throwable) throws Throwable {

    }

    /**
     * Undoes preProcess in reverse order: first remove the start-time object, then exit the
     * service.
     */
    @Override
    public void finalProcess(IServiceContext serviceContext, Map<String, Object> args) throws Throwable {
        ExecutionTimeoutManager.removeStartTimeObject(startTimeObject);
        ExecutionTimeoutManager.exitService();
        ExecutionTimeoutManager.reset();
    }

    @Override
    public void checkSecurity(IServiceContext iServiceContext, Map<String, Object> map) throws Throwable {

    }
}
