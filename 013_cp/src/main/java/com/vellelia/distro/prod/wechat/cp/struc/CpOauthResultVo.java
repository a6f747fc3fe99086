/*
 * OAuth outcome for WeChat Work. It adds the user info to the base result's oauthed flag and OAuth
 * URL, and toString renders the whole object as JSON through fastjson.
 */
package com.vellelia.distro.prod.wechat.cp.struc;

import com.alibaba.fastjson.JSON;
import com.vellelia.distro.prod.wechat.common.struc.WxOauthResult;

public class CpOauthResultVo extends WxOauthResult {

    private CpUserInfo cpUser;

    public CpUserInfo getCpUser() {
        return cpUser;
    }

    public CpOauthResultVo(boolean oauthed, CpUserInfo cpUser, String wechatOauthUrl) {
        super(oauthed, wechatOauthUrl);
        this.cpUser = cpUser;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
