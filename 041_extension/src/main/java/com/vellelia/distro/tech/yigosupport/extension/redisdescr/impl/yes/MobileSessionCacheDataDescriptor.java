package com.vellelia.distro.tech.yigosupport.extension.redisdescr.impl.yes;

/**
 * 功能描述: Yigo手持用户会话
 */
public class MobileSessionCacheDataDescriptor extends PCSessionCacheDataDescriptor {

    @Override
    public String describeKey(String key) {
        return "Yigo手持用户会话";
    }
}
