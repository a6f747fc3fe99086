/*
 * Carries a script string for the "yigo/eval" action type; EvalActionProcessor matches on TYPE and
 * evaluates that script.
 */
package com.vellelia.distro.tech.bootsupport.yigoaction.yigo.eval;

import com.vellelia.distro.tech.action.Action;

public class EvalAction implements Action {

    public static final String TYPE = "yigo/eval";
    private String script;


    public String getType() {
        return TYPE;
    }


    public String getScript() {
        return script;
    }


    public void setScript(String script) {
        this.script = script;
    }

}
