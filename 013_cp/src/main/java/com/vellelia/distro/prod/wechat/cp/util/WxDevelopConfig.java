/*
 * Constants for debug-mode logins: the request parameter names for user id, device id and open id,
 * plus the display name used for the debug account.
 */
package com.vellelia.distro.prod.wechat.cp.util;

/**
 * 微信功能开发的辅助类.
 *
 */
public class WxDevelopConfig {


    /**
     * 调试模式下, 登录请求中, 用户编号请求参数的名称.
     */
    public static final String DEBUG_WEIXIN_UID_PARAM_KEY = "debug-weixin-uid";

    /**
     *调试模式下, 登录请求中, 设备编号请求参数的名称.
     */
    public static final String DEBUG_WEIXIN_DEVICE_ID_KEY = "debug-weixin-deviceId";

    public static final String DEBUG_WEIXIN_OPENID_KEY = "debug-weixin-openId";

    public static final String DEBUG_WEIXIN_NICK_NAME = "虚拟调试帐号";

}
