/*
 * Runs each named action of a compose action in map order, with the same request data, and
 * collects each result under its name.
 */
package com.vellelia.distro.tech.action.baseimpl.action.compose;

import com.vellelia.distro.tech.action.base.runner.BaseActionRunner;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 执行组合动作
 */
public class ComposeActionProcessor {

    /**
     * 以同一份请求数据依次执行组合中的每个 Action
     *
     * @return 结果名称 -> 执行结果
     */
    public static Map<String, Object> performCompose(BaseActionRunner runner, ComposeAction action, String data) {
        Map<String, Object> result = new LinkedHashMap<>();
        // A null actions map gives an empty result instead of failing.
        if (null != action.getActions()) {
            for (Map.Entry<String, String> en : action.getActions().entrySet()) {
                // An exception from one action stops all the later actions and discards the
                // results gathered so far.
                result.put(en.getKey(), runner.execAction(en.getValue(), data));
            }
        }
        return result;
    }
}
