/*
 * Renders mask cache entries for display. The stored string becomes the plain-text description
 * unchanged, and the key gets a fixed label. Each hash field is prefixed with a template naming
 * its parts.
 */
package com.vellelia.distro.tech.yigosupport.extension.redisdescr.impl.yee;

import com.vellelia.base.bokebase.rediscache.IDataDescriber;
import com.vellelia.base.bokebase.rediscache.struct.DescrFormat;
import com.vellelia.base.bokebase.rediscache.struct.ValueDescription;

/**
 * 功能描述: 掩码原值缓存
 */
public class MaskCacheDataDescriptor implements IDataDescriber<String> {


    @Override
    public ValueDescription describeData(String key, String value) {
        ValueDescription valueDescription = new ValueDescription();
        String desc = value;
        valueDescription.setDescription(desc);
        valueDescription.setFormat(DescrFormat.PLAIN);
        return valueDescription;
    }

    public String describeKey(String key) {
        return "掩码原值缓存";
    }


    @Override
    public String describeHashKey(String key, String hashKey, String value) {
        // The ${...} placeholders are literal text, not Java interpolation; hashKey "T/1/F" gives
        // "${TableKey}/${OID}/${FieldKey}: T/1/F".
        return "${TableKey}/${OID}/${FieldKey}: " + hashKey;
    }
}
