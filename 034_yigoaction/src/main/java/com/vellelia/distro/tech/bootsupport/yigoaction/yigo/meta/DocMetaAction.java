/*
 * Describes a "yigo/meta" action: the form key whose metadata DocMetaActionProcessor reads, and
 * table names passed on to MetaUtils.wrapDocumentMetaStruct as ignoreTables.
 */
package com.vellelia.distro.tech.bootsupport.yigoaction.yigo.meta;

import com.vellelia.distro.tech.action.Action;

import java.util.List;

public class DocMetaAction implements Action {

    public static final String TYPE = "yigo/meta";
    private String formKey;
    /**
     * Null unless set, and passed as is to MetaUtils.wrapDocumentMetaStruct.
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
