/*
 * Ordered list of tag options for a lock call, built fluently through appendTagOption.
 */
package com.vellelia.distro.tech.bizlock.api.struct;

import com.vellelia.distro.tech.bizlock.api.TagOption;

import java.util.ArrayList;
import java.util.List;

/**
 * 加锁选项
 *
 */
public class LockOption {
    private final List<TagOption> tagOptions;

    public LockOption() {
        this.tagOptions = new ArrayList<>();
    }

    /**
     * Keeps the caller's list itself, so appendTagOption adds to that list and needs one that
     * supports add.
     */
    public LockOption(List<TagOption> tagOptions) {
        this.tagOptions = tagOptions;
    }

    public static LockOption build(List<TagOption> tagOptions) {
        return new LockOption(tagOptions);
    }

    public static LockOption build() {
        return new LockOption();
    }

    public LockOption appendTagOption(TagOption tagOption) {
        this.tagOptions.add(tagOption);
        return this;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<TagOption> getTagOptions() {
        return tagOptions;
    }
}
