/*
 * Pushes WeChat Work messages. Each public entry point builds a task, stores it with
 * CpMsgDB.addMsgTask, and then sends it inside a new context. That context is committed when the
 * send returns and rolled back when it throws. The send goes through CpAppHelper as a text card or
 * plain text depending on pushType. The outcome is then handed to an ICpAppCallbackPushMsgHandler,
 * and a status string is returned.
 */
package com.vellelia.distro.prod.wechat.cp.util;

import com.vellelia.distro.prod.wechat.common.util.WxErrorBuilderUtil;
import com.vellelia.distro.prod.wechat.cp.db.CpMsgDB;
import com.vellelia.distro.prod.wechat.cp.impl.DefaultCpAppCallbackPushMsgHandler;
import com.vellelia.distro.prod.wechat.cp.intf.ICpAppCallbackPushMsgHandler;
import com.vellelia.distro.prod.wechat.cp.struc.WxCpMsgTaskVo;
import com.vellelia.distro.tech.commons.basis.MiscUtil;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.util.ContextBuilder;

import me.chanjar.weixin.cp.bean.message.WxCpMessageSendResult;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WxCpPushMsgUtil {
    private static final Logger logger = LoggerFactory.getLogger(WxCpPushMsgUtil.class);

    /**
     * 综合推送工具类
     * @param appAgentId  微信AgentId
     * @param toUser   推送消息的用户
     * @param title    推送卡片标题
     * @param description  推送卡片内容和文本消息的内容
     * @param url   卡片消息的访问的url
     */
    public static void pushTextCardMessage(int appAgentId,String toUser,String title,String description,String url) {
        // Note the argument order: description becomes the task message, and title and url go into
        // the card fields.
        WxCpMsgTaskVo taskVo = WxCpMsgTaskVo.build(appAgentId,toUser,description,title,url);
        try {
            // The task is stored before the send context is created, so the stored task is not
            // undone by that context's rollback.
            CpMsgDB.addMsgTask(taskVo);
            pushTextMessage(taskVo,new DefaultCpAppCallbackPushMsgHandler());
        } catch (Throwable throwable) {
            // Failures from storing or sending are wrapped by WxErrorBuilderUtil and rethrown
            // unchecked.
            ExceptionUtils.rethrow(WxErrorBuilderUtil.builder(throwable));
        }
    }


    public static void pushTextMessage(int appAgentId, String toUser, String msg) {
        WxCpMsgTaskVo taskVo = WxCpMsgTaskVo.build(appAgentId,toUser,msg);
        try {
            CpMsgDB.addMsgTask(taskVo);
            pushTextMessage(taskVo,new DefaultCpAppCallbackPushMsgHandler());
        } catch (Throwable throwable) {
            ExceptionUtils.rethrow(WxErrorBuilderUtil.builder(throwable));
        }
    }


    /**
     * Errors from CpAppHelper are caught and logged and count as a failed push, so this method
     * throws only if the handler does. It returns a success text, or a failure text followed by
     * the result's text.
     */
    public static String pushTextMessage(DefaultContext context,WxCpMsgTaskVo taskVo,ICpAppCallbackPushMsgHandler handler) {

        boolean isSuc = false;
        WxCpMessageSendResult result = null;
        try {
            if (1 == taskVo.getPushType()) {
                result = CpAppHelper.pushTextCardMessage(taskVo.getAgentID(),taskVo.getToUser(),taskVo.getCardTitle(),taskVo.getMessage(),taskVo.getCardUrl());
            } else {
                result = CpAppHelper.pushTextMessage(taskVo.getAgentID(),taskVo.getToUser(),taskVo.getMessage());
            }
            // An errCode of 0 means success. Any other code is logged with the full result.
            if (result.getErrCode() == 0) {
                isSuc = true;
            } else {
                logger.error(">>>>>消息推送错误:" + result.toString());
            }
        } catch (Throwable throwable) {
            isSuc = false;
            logger.error(">>>>>消息推送错误:" + throwable.toString());
        }

        // 消息推送流程后续处理
        handler.defineHandler(context,isSuc,taskVo.getOid(),result == null ? "" : result.toString());

        if (isSuc) {
            return "消息推送成功";
        } else {
            // When the send threw, result is null, so the text ends right after the comma.
            return "消息推送失败， " + (result == null ? "" : result.toString());
        }
    }


    /**
     * 在新建的上下文中推送消息, 成功则提交, 失败则回滚
     */
    private static void pushTextMessage(WxCpMsgTaskVo taskVo, ICpAppCallbackPushMsgHandler handler) {
        DefaultContext context = null;
        try {
            context = ContextBuilder.create();
            // A failed push returns a string instead of throwing, so commit still runs and keeps
            // whatever the handler wrote for a failure.
            pushTextMessage(context,taskVo,handler);
            context.commit();
        } catch (Throwable throwable) {
            if (null != context) {
                try {
                    // Rollback and close errors are ignored, so the throwable rethrown below is
                    // the original one.
                    context.rollback();
                } catch (Throwable e) {
                }
            }
            // Converts any throwable to an unchecked exception, so callers need no throws clause.
            throw MiscUtil.toRuntimeException(throwable);
        } finally {
            if (null != context) {
                try {
                    context.close();
                } catch (Throwable e) {
                }
            }
        }
    }
}
