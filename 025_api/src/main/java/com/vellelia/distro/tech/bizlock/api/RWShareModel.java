/*
 * Read/write share model: each instance holds its own name and description, reports the fixed
 * model name RW, and exposes R and W as lock type constants.
 */
package com.vellelia.distro.tech.bizlock.api;

public class RWShareModel extends AbstractShareModel {
    public static final String LOCK_TYPE_READ = "R";
    public static final String LOCK_TYPE_WRITE = "W";
    public static final String MODEL = "RW";

    private final String name;
    private final String description;

    @Override
    public String name() {
        return name;
    }

    @Override
    public String description() {
        return description;
    }

    @Override
    public String getShareModelName() {
        return MODEL;
    }

    @Override
    public boolean isShareModel() {
        return true;
    }

    public RWShareModel(String name, String description) {
        this.name = name;
        this.description = description;
    }

    /**
     * Static factory equivalent to calling the constructor; it adds no validation or caching.
     */
    public static RWShareModel build(String name, String description) {
        return new RWShareModel(name, description);
    }
}
