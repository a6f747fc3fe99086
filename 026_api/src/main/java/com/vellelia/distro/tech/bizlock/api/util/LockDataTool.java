/*
 * Converts lock request structures into flat forms: lock options are handed to the base-module
 * parser, and tag conditions are joined into one delimited string.
 */
package com.vellelia.distro.tech.bizlock.api.util;

import com.vellelia.distro.tech.bizlock.api.struct.LockOption;
import com.vellelia.distro.tech.bizlock.api.struct.TagsCondition;
import com.vellelia.distro.tech.bizlock.base.struct.TagOptionTypeEnum;
import com.vellelia.distro.tech.bizlock.base.util.LockOptionTool;

import java.util.Map;

public class LockDataTool {


    public static Map<TagOptionTypeEnum, int[]> parseLockOption(String lockType, LockOption lockOption) {
        return LockOptionTool.parseLockOption(lockType, lockOption);
    }

    /**
     * Joins the tags inside each group with commas and separates the groups with semicolons, so
     * groups [a,b] and [c] give "a,b;c". A condition with no groups yields an empty string.
     */
    public static String parseTagsCondition(TagsCondition tagsCondition) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < tagsCondition.length(); i++) {
            StringBuilder tagsStr = new StringBuilder();
            String[] tags = tagsCondition.get(i);
            for (int j = 0; j < tags.length; j++) {
                String tag = tags[j];
                tagsStr.append(j == 0 ? tag : "," + tag);
            }
            result.append(i == 0 ? tagsStr : (";" + tagsStr));
        }
        return result.toString();
    }
}
