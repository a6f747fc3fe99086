/*
 * Handles the result of a message push. It first updates the push task identified by taskNo, then
 * saves a report holding the success flag and the raw response.
 */
package com.vellelia.distro.prod.wechat.cp.impl;

import com.vellelia.distro.prod.wechat.cp.db.CpMsgDB;
import com.vellelia.distro.prod.wechat.cp.intf.ICpAppCallbackPushMsgHandler;
import com.vellelia.yigo.mid.base.DefaultContext;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultCpAppCallbackPushMsgHandler implements ICpAppCallbackPushMsgHandler {
    private static final Logger logger = LoggerFactory.getLogger(DefaultCpAppCallbackPushMsgHandler.class);

    @Override
    public void defineHandler(DefaultContext ctx, boolean success, long taskNo, String res) {
        try {
            // The task is updated before the report is written. If either call fails, the error is
            // logged and rethrown, so the caller still sees it.
            CpMsgDB.updateMsgTask(ctx, taskNo, success);
            CpMsgDB.saveWxCpMsgReport(ctx, success, taskNo, res);
        } catch (Throwable e) {
            logger.error(">>>>>消息推送回调处理错误:" + e.toString());
            ExceptionUtils.rethrow(e);
        }
    }
}
