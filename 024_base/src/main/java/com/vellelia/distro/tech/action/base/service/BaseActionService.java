/*
 * Looks up the request data for an action ID through the ActionDataProvider, then passes the ID
 * and data to BaseActionRunner and returns its result unchanged.
 */
package com.vellelia.distro.tech.action.base.service;

import com.vellelia.distro.tech.action.base.runner.BaseActionRunner;
import com.vellelia.distro.tech.action.ctx.ActionDataProvider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 执行 Action.
 */
@Service
public class BaseActionService {

    @Autowired
    private BaseActionRunner runner;

    @Autowired
    private ActionDataProvider dataProvider;

    /**
     * 执行 Action.
     *
     * @param actionId Action ID
     * @return 执行结果
     */
    public Object execAction(String actionId) {
        // The runner passes null data to the processor without converting it.
        String data = dataProvider.get(actionId);
        Object result = runner.execAction(actionId, data);
        return result;
    }

}
