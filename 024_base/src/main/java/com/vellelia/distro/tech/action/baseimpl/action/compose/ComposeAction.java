package com.vellelia.distro.tech.action.baseimpl.action.compose;

import com.vellelia.distro.tech.action.Action;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 组合动作: 依次执行多个 Action, 结果按名称汇总.
 * <pre>
 * #!compose
 * actions:
 *   users: demo.query      # 结果名称: Action ID
 *   total: demo.count
 * </pre>
 */
public class ComposeAction implements Action {

    public static final String TYPE = "compose";

    /**
     * 结果名称 -> Action ID, 按定义顺序执行
     */
    private Map<String, String> actions = new LinkedHashMap<>();

    @Override
    public String getType() {
        return TYPE;
    }

    public Map<String, String> getActions() {
        return actions;
    }

    public void setActions(Map<String, String> actions) {
        this.actions = actions;
    }
}
