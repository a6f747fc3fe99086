/*
 * Read-only record of a WeChat Work user id, device id and open id. All three are set once in the
 * constructor, and toString renders them as JSON through fastjson.
 */
package com.vellelia.distro.prod.wechat.cp.struc;

import com.alibaba.fastjson.JSON;

/**
 * Session(或缓存)中保存的企业微信用户信息.
 */
public class CpUserInfo {

    /**
     * Equals this class's fully qualified name, so moving or renaming the class changes the value.
     */
    public static final String WX_CP_USER = CpUserInfo.class.getName();

    /**
     * 用户标识(企业微信).
     */
    private String userId;

    /**
     * 设备编号(用于验证同一用户设备切换, 进行免登录操作)
     */
    private String deviceId;

    private String wxopenId;

    public CpUserInfo(String userId, String deviceId, String wxopenId) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.wxopenId = wxopenId;
    }

    public String getUserId() {
        return userId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getWxopenId() {
        return wxopenId;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
