package com.vellelia.distro.tech.yigosupport.extension.redisdescr.impl.yes;

/**
 * 功能描述: 超时用户会话
 */
public class OverTimeSessionCacheDataDescriptor extends PCSessionCacheDataDescriptor {

    @Override
    public String describeKey(String key) {
        return "超时用户会话";
    }
}
