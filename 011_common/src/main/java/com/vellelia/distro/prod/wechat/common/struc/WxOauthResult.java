/*
 * Holds whether WeChat authorization is done, together with an authorization URL.
 */
package com.vellelia.distro.prod.wechat.common.struc;

import com.alibaba.fastjson.JSON;

/**
 * 微信授权结果
 */
public class WxOauthResult {
    private boolean oauthed;
    private String wechatOauthUrl;

    public boolean isOauthed() {
        return oauthed;
    }

    public String getWechatOauthUrl() {
        return wechatOauthUrl;
    }

    public WxOauthResult(boolean oauthed,String wechatOauthUrl){
        this.oauthed=oauthed;
        this.wechatOauthUrl = wechatOauthUrl;
    }

    @Override
    public String toString(){
        // fastjson reads the getters, producing the keys oauthed and wechatOauthUrl.
        return JSON.toJSONString(this);
    }

}
