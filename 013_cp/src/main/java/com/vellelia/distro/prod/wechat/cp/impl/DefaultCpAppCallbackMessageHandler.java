/*
 * Registers a synchronous handler on a message-router rule. The handler replies to each incoming
 * message with a text that echoes its content, addressed back to the sender.
 */
package com.vellelia.distro.prod.wechat.cp.impl;

import com.vellelia.distro.prod.wechat.cp.intf.CpAppCallbackMessageHandler;

import java.util.Map;

import me.chanjar.weixin.common.error.WxErrorException;
import me.chanjar.weixin.common.session.WxSessionManager;
import me.chanjar.weixin.cp.api.WxCpService;
import me.chanjar.weixin.cp.bean.message.WxCpXmlMessage;
import me.chanjar.weixin.cp.bean.message.WxCpXmlOutMessage;
import me.chanjar.weixin.cp.bean.message.WxCpXmlOutTextMessage;
import me.chanjar.weixin.cp.message.WxCpMessageHandler;
import me.chanjar.weixin.cp.message.WxCpMessageRouterRule;

/**
 * 消息自动路由的回调处理.
 *
 *
 */
public class DefaultCpAppCallbackMessageHandler implements CpAppCallbackMessageHandler {
    @Override
    public void defineHandler(WxCpMessageRouterRule rule) {
        // async(false) makes the router run the handler in the calling thread, so the returned
        // message can be sent as the reply.
        rule.async(false).handler(new WxCpMessageHandler() {

            @Override
            public WxCpXmlOutMessage handle(WxCpXmlMessage wxMessage, Map<String, Object> context,
                    WxCpService wxCpService, WxSessionManager sessionManager) throws WxErrorException {
                // A null context yields no reply.
                if (null != context) {
                    // The from and to users are swapped so the reply goes from the app back to the
                    // user who wrote.
                    WxCpXmlOutTextMessage m = WxCpXmlOutMessage.TEXT().content("已接收消息:" + wxMessage.getContent() + ",感谢反馈")
                            .fromUser(wxMessage.getToUserName()).toUser(wxMessage.getFromUserName()).build();
                    return m;
                }
                return null;
            }
        });
    }
}
