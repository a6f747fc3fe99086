/*
 * Carries the values a formula evaluation receives as context parameters, keyed by parameter name.
 */
package com.vellelia.distro.tech.bootsupport.yigoaction.yigo.eval;

import java.util.HashMap;
import java.util.Map;

/**
 * 公式执行请求: 作为上下文参数(Para)传入的值
 */
public class EvalActionRequest {

    /**
     * Starts as an empty map, so getParams returns a map even if setParams is never called.
     */
    private Map<String, Object> params = new HashMap<>();

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

}
