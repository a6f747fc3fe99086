package com.vellelia.distro.tech.yigosupport.extension.redisdescr.impl.yes;

/**
 * 功能描述: 临时用户会话
 */
public class TempSessionCacheDataDescriptor extends PCSessionCacheDataDescriptor {

    @Override
    public String describeKey(String key) {
        return "临时用户会话";
    }
}
