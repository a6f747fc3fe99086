/*
 * Describes the failed-login record cache for display. The whole key gets one fixed label, each
 * hash key is shown as a user, and each value is shown through its toString.
 */
package com.vellelia.distro.tech.yigosupport.extension.redisdescr.impl.yes;

import com.vellelia.base.bokebase.rediscache.IDataDescriber;
import com.vellelia.base.bokebase.rediscache.struct.DescrFormat;
import com.vellelia.base.bokebase.rediscache.struct.ValueDescription;
import com.vellelia.yes.mid.session.IAccountLockoutInfo;

/**
 * 功能描述: 用户登录失败记录集合
 */
public class AccountLockoutCacheDataDescriptor implements IDataDescriber<IAccountLockoutInfo> {

    @Override
    public ValueDescription describeData(String key, IAccountLockoutInfo value) {
        ValueDescription valueDescription = new ValueDescription();
        // A null record gives a null description rather than the text "null".
        valueDescription.setDescription(null == value ? null : value.toString());
        valueDescription.setFormat(DescrFormat.PLAIN);
        return valueDescription;
    }

    public String describeKey(String key) {
        return "用户登录失败记录集合";
    }

    @Override
    public String describeHashKey(String key, String hashKey, IAccountLockoutInfo value) {
        // The hash key is the user code
        return "用户: " + hashKey;
    }
}
