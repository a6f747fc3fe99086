/*
 * Describes a "yigo/query" action: the SQL to run and a forceUpperCase flag, false by default,
 * handed to DataUtils.wrapDataTable. ExecuteAction and QueryPageAction extend it with their own
 * types.
 */
package com.vellelia.distro.tech.bootsupport.yigoaction.yigo.query;

import com.vellelia.distro.tech.action.Action;

public class QueryAction implements Action {

    public static final String TYPE = "yigo/query";
    private String sql;
    private boolean forceUpperCase = false;


    public String getType() {
        return TYPE;
    }


    public String getSql() {
        return sql;
    }


    public void setSql(String sql) {
        this.sql = sql;
    }


    public boolean isForceUpperCase() {
        return forceUpperCase;
    }


    public void setForceUpperCase(boolean forceUpperCase) {
        this.forceUpperCase = forceUpperCase;
    }

}
