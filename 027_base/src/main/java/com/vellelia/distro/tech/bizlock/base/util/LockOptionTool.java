/*
 * Builds cached index arrays from a lock configuration's tag options, and converts share-model
 * tags to and from one separator-joined string. parseLockOption scans the tag list once per lock
 * type and records where the primary-key, search and reentrant data tags sit. It keeps the result
 * in a static concurrent map that all callers share. The share-model methods flatten name/value
 * pairs into a string and split such a string back into a flat array of alternating names and
 * values.
 */
package com.vellelia.distro.tech.bizlock.base.util;

import com.vellelia.distro.tech.bizlock.api.AbstractShareModel;
import com.vellelia.distro.tech.bizlock.api.TagDataOption;
import com.vellelia.distro.tech.bizlock.api.TagOption;
import com.vellelia.distro.tech.bizlock.api.struct.LockOption;
import com.vellelia.distro.tech.bizlock.base.struct.TagOptionTypeEnum;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * 锁相关配置的自定义对象的解析器
 */
public class LockOptionTool {

    /**
     * The same separator goes between pairs and between a name and its value, so the stored text
     * reads name;value;name;value.
     */
    public final static String CONN_SEPARATOR = ";";

    /**
     * 加锁配置的 缓存
     * key - lockType
     */
    private final static Map<String,Map<TagOptionTypeEnum, int[]>> LOCK_OPTION_POOL = new ConcurrentHashMap<>();

    /**
     * 解析加锁配置的 下标
     * @param lockOption
     * @return
     */
    public static Map<TagOptionTypeEnum, int[]> parseLockOption(String lockType, LockOption lockOption) {

        // The cache key is only lockType, so a later call with another LockOption for the same
        // type gets the first result.
        if (null != LOCK_OPTION_POOL.get(lockType)) {
            return LOCK_OPTION_POOL.get(lockType);
        }

        Map<TagOptionTypeEnum, int[]> map = new ConcurrentHashMap<>(TagOptionTypeEnum.values().length);

        // 主键部分
        List<Integer> pkGroupList = new LinkedList<>();

        // 用于查询的 脱敏部分
        List<Integer> searchableGroupList = new LinkedList<>();

        // 可重入部分
        List<Integer> reentrantGroupList = new LinkedList<>();


        // 生成各部分的下标
        for (int pos = 0; pos < lockOption.getTagOptions().size(); pos ++) {
            TagOption tagOption = lockOption.getTagOptions().get(pos);
            // Only TagDataOption entries are collected, but every tag still advances pos, so the
            // indices match the full tag list; for example, options [pk data, other, pk+search
            // data] give PRIMARYKEY {0,2} and SEARCH {2}.
            if (tagOption instanceof TagDataOption) {
                TagDataOption dataOption = (TagDataOption) tagOption;
                if (dataOption.isPrimaryKey()) {
                    pkGroupList.add(pos);
                }
                if (dataOption.isSearch()) {
                    searchableGroupList.add(pos);
                }
                if (dataOption.isReentrantMark()) {
                    reentrantGroupList.add(pos);
                }
            }
        }

        // Every type gets an entry, holding an empty array when no tag qualifies.
        map.put(TagOptionTypeEnum.PRIMARYKEY, transList2Array(pkGroupList));
        map.put(TagOptionTypeEnum.SEARCH, transList2Array(searchableGroupList));
        map.put(TagOptionTypeEnum.REENTRANT, transList2Array(reentrantGroupList));

        LOCK_OPTION_POOL.put(lockType, map);
        return map;
    }

    /**
     * 进行对象转换
     * @param posList
     * @return
     */
    private static int[] transList2Array(List<Integer> posList) {
        int[] result = new int[posList.size()];
        for (int pos = 0; pos < posList.size(); pos ++) {
            result[pos] = posList.get(pos);
        }
        return result;
    }

    /** 共享域类相关操作 ########################## */

    /**
     * 解析 共享域模型 为数据库存储的结构
     * @param tagValues
     * @param lockOption
     * @return
     */
    public static String parseShareModel(String[] tagValues, LockOption lockOption) {
        StringBuilder str = new StringBuilder();
        List<TagOption> tagOptions = lockOption.getTagOptions();
        // tagValues[i] must line up with tag position i; share tags A at 0 with "x" and B at 2
        // with "y" give "A;x;B;y".
        for (int i = 0; i < tagOptions.size(); i ++) {
            TagOption tagOption = tagOptions.get(i);
            if (tagOption.isShareModel()) {
                AbstractShareModel abstractShareModel = (AbstractShareModel) tagOption;

                // The separator is added only between pairs, so there is no leading separator, and
                // the result is empty when there are no share-model tags.
                if (str.length() > 0) {
                    str.append(CONN_SEPARATOR);
                }
                str.append(abstractShareModel.getShareModelName())
                        .append(LockOptionTool.CONN_SEPARATOR).append(tagValues[i]);
            }
        }
        return str.toString();
    }

    /**
     * 数据库解析 共享域模型
     * @param shareModel
     * @return [共享域名称, 共享域值, ...]
     */
    public static String[] parseShareModel(String shareModel) {
        // String.split drops trailing empty strings, so an empty last value disappears: "A;x;B;"
        // gives [A,x,B].
        String[] shares = shareModel.split(CONN_SEPARATOR);
        return shares;
    }


    /**
     * 执行共享模型 进行数据库存储转化
     * 可以用于处理 指定某个 共享域的情况
     * @param shareModel
     * @return
     */
    public static String trans4ShareModelStr(String[] shareModel) {
        // StringUtils.join writes null elements as empty strings.
        return StringUtils.join(shareModel, LockOptionTool.CONN_SEPARATOR);
    }

}
