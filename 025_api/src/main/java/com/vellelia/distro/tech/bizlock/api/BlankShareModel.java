/*
 * Share model that keeps a caller-given name and description but always reports the model name
 * BLANK and marks itself as a share model.
 */
package com.vellelia.distro.tech.bizlock.api;

public class BlankShareModel extends AbstractShareModel {
    public static final String MODEL = "BLANK";
    private final String name;
    private final String description;

    public BlankShareModel(String name, String description) {
        this.name = name;
        this.description = description;
    }

    @Override
    public String getShareModelName() {
        // Fixed for every instance, unlike name(), which returns the constructor argument.
        return MODEL;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String description() {
        return description;
    }

    @Override
    public boolean isShareModel() {
        return true;
    }
}
