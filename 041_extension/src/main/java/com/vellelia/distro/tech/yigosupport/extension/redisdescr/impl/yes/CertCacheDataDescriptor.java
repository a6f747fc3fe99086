/*
 * Renders the CertCache hash for display. Values and hash keys pass through unchanged as plain
 * text, and describeKey returns one fixed label whatever key it is given.
 */
package com.vellelia.distro.tech.yigosupport.extension.redisdescr.impl.yes;

import com.vellelia.base.bokebase.rediscache.IDataDescriber;
import com.vellelia.base.bokebase.rediscache.struct.DescrFormat;
import com.vellelia.base.bokebase.rediscache.struct.ValueDescription;

/**
 * 功能描述: 密钥的匹配信息管理
 */
public class CertCacheDataDescriptor implements IDataDescriber<String> {

    /**
     * This is the same string as the cache name that YesRedisDescriptionProvider gives its
     * key-matching cache.
     */
    public static final String CACHEKEY = "CertCache";

    @Override
    public ValueDescription describeData(String key, String value) {
        ValueDescription valueDescription = new ValueDescription();
        String desc = value;
        valueDescription.setDescription(desc);
        valueDescription.setFormat(DescrFormat.PLAIN);
        return valueDescription;
    }

    public String describeKey(String key) {
        return "记录密钥的匹配缓存";
    }


    @Override
    public String describeHashKey(String key, String hashKey, String value) {
        return hashKey;
    }
}
