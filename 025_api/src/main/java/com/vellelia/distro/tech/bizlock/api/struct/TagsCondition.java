/*
 * Sparse list of per-position tag condition arrays, filled by index and exported as a
 * two-dimensional array.
 */
package com.vellelia.distro.tech.bizlock.api.struct;

import java.util.ArrayList;
import java.util.List;

public class TagsCondition {
    private final List<String[]> tags = new ArrayList<>();

    public TagsCondition put(int index, String... condition) {
        // Pads with empty arrays up to the index: put(2, "a") on an empty condition gives [], [],
        // ["a"] and length 3; a negative index throws IndexOutOfBoundsException.
        while (tags.size() <= index) {
            tags.add(new String[]{});
        }
        tags.set(index, condition);
        return this;
    }

    public String[] get(int index) {
        return tags.get(index);
    }

    public int length() {
        return tags.size();
    }

    @Override
    public String toString() {
        return tags.toString();
    }

    public String[][] getTags() {
        // Copies only the outer list; the inner arrays are the same objects.
        String[][] arr = new String[this.tags.size()][];
        for (int i = 0; i < this.tags.size(); i++) {
            arr[i] = tags.get(i);
        }
        return arr;
    }
}
