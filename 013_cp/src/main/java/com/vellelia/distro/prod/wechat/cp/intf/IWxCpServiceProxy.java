package com.vellelia.distro.prod.wechat.cp.intf;

import me.chanjar.weixin.cp.api.WxCpService;

public interface IWxCpServiceProxy {

    /**
     * 由具体的代理程序计算微信应用多租户环境的具体服务接口.
     *
     * @param appAgentId 微信应用Id
     * @return 微信服务接口
     */
    public WxCpService getService(int appAgentId);
}
