/*
 * Renders the dictionary-structure flag hash. Each Boolean value is described together with its
 * key as plain text, and each hash key gets a dictionary-key prefix. describeKey returns one fixed
 * label.
 */
package com.vellelia.distro.tech.yigosupport.extension.redisdescr.impl.yes;

import com.vellelia.base.bokebase.rediscache.IDataDescriber;
import com.vellelia.base.bokebase.rediscache.struct.DescrFormat;
import com.vellelia.base.bokebase.rediscache.struct.ValueDescription;

/**
 * 功能描述: 字典结构的全局标识管理
 */
public class YesDictFlagDataDescriptor implements IDataDescriber<Boolean> {

    public static final String CACHEKEY = "Yes_Dict_Struct_Flag";

    @Override
    public ValueDescription describeData(String key, Boolean value) {
        ValueDescription valueDescription = new ValueDescription();
        // String concatenation prints the Boolean, so key "D1" with true gives "字典KEY: D1,需要更新:
        // true", and a null value prints "null".
        String desc = "字典KEY: "+ key+",需要更新: "+value;
        valueDescription.setDescription(desc);
        valueDescription.setFormat(DescrFormat.PLAIN);
        return valueDescription;
    }

    public String describeKey(String key) {
        return "字典结构维护的全局标识";
    }


    @Override
    public String describeHashKey(String key, String hashKey, Boolean value) {
        return "字典KEY: "+ hashKey;
    }
}
