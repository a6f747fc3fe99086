/*
 * Describes one lock tag that is not a share model, with three flags (primary key, search,
 * reentrant mark) that start false unless the five-argument constructor or build sets them. The
 * chained setters return this, so flags can be set fluently, for example TagDataOption.build(n,
 * d).setPrimaryKey().setSearch().
 */
package com.vellelia.distro.tech.bizlock.api;

public class TagDataOption extends TagOption {
    private boolean isPrimaryKey;
    private boolean isSearch;
    private boolean isReentrantMark;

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
    public boolean isShareModel() {
        // False separates plain tags from share models, whose isShareModel returns true.
        return false;
    }

    public TagDataOption(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public TagDataOption(String name, String description, boolean isPrimaryKey, boolean isSearch, boolean isReentrantMark) {
        this.name = name;
        this.description = description;
        this.isPrimaryKey = isPrimaryKey;
        this.isSearch = isSearch;
        this.isReentrantMark = isReentrantMark;
    }

    public static TagDataOption build(String name, String description) {
        return new TagDataOption(name, description);
    }

    public static TagDataOption build(String name, String description, boolean isPrimaryKey, boolean isSearch, boolean isReentrantMark) {
        return new TagDataOption(name, description, isPrimaryKey, isSearch, isReentrantMark);
    }

    /**
     * Each of these setters can only switch its flag on; nothing here turns a flag back off once
     * set.
     */
    public TagDataOption setPrimaryKey() {
        this.isPrimaryKey = true;
        return this;
    }

    public TagDataOption setSearch() {
        this.isSearch = true;
        return this;
    }

    public TagDataOption setReentrantMark() {
        this.isReentrantMark = true;
        return this;
    }


    public boolean isPrimaryKey() {
        return isPrimaryKey;
    }

    public boolean isSearch() {
        return isSearch;
    }

    public boolean isReentrantMark() {
        return isReentrantMark;
    }
}
