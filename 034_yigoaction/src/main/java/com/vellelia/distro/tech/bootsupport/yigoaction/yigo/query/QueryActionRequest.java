/*
 * Holds the values bound to the named parameters of a SQL statement, keyed by parameter name.
 */
package com.vellelia.distro.tech.bootsupport.yigoaction.yigo.query;

import java.util.Map;

/**
 * 查询/执行请求: SQL 中命名参数的值
 */
public class QueryActionRequest {

    /**
     * Has no default and stays null until setParams is called.
     */
    private Map<String, Object> params;

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

}
