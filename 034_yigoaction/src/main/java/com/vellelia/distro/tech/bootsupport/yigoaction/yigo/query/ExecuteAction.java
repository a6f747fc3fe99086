/*
 * A QueryAction typed "yigo/execute", so ExecuteActionProcessor, not QueryActionProcessor, handles
 * it.
 */
package com.vellelia.distro.tech.bootsupport.yigoaction.yigo.query;

public class ExecuteAction extends QueryAction {

    public static final String TYPE = "yigo/execute";

    @Override
    public String getType() {
        return TYPE;
    }

}
