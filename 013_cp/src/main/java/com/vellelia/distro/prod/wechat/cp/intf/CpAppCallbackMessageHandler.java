/*
 * Lets a project attach its own handling of incoming WeChat Work messages to a message router
 * rule.
 */
package com.vellelia.distro.prod.wechat.cp.intf;

import me.chanjar.weixin.cp.message.WxCpMessageRouterRule;

/**
 * 定制微信用户消息处理
 */
public interface CpAppCallbackMessageHandler {
    void defineHandler(WxCpMessageRouterRule router);
}
