package com.vellelia.distro.tech.bootsupport.yigoaction.yigo.query;

/**
 * Same sql as QueryAction, run as one page plus a total count.
 */
public class QueryPageAction extends QueryAction {

    public static final String TYPE = "yigo/query-page";

    @Override
    public String getType() {
        return TYPE;
    }

}
