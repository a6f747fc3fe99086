/*
 * Describes a "yigo/load" action: the form key of the document to load, and the table names that
 * DocloadActionProcessor hands to DataUtils.wrapDocument as ignoreTables.
 */
package com.vellelia.distro.tech.bootsupport.yigoaction.yigo.load;

import com.vellelia.distro.tech.action.Action;

import java.util.List;

public class DocLoadAction implements Action {

    public static final String TYPE = "yigo/load";
    private String formKey;
    /**
     * Stays null until set and is handed as is to DataUtils.wrapDocument.
     */
    private List<String> ignoreTables;


    @Override
    public String getType() {
        return TYPE;
    }

    public String getFormKey() {
        return formKey;
    }


    public void setFormKey(String formKey) {
        this.formKey = formKey;
    }


    public List<String> getIgnoreTables() {
        return ignoreTables;
    }


    public void setIgnoreTables(List<String> ignoretables) {
        this.ignoreTables = ignoretables;
    }

}
