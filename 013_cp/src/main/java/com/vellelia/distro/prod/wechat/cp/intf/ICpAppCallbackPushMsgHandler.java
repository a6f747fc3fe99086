/*
 * Callback run after each push attempt, told whether the send succeeded, the task's oid and the
 * result text.
 */
package com.vellelia.distro.prod.wechat.cp.intf;

import com.vellelia.yigo.mid.base.DefaultContext;

/**
 * 在你的项目中定制消息推送处理
 */
public interface ICpAppCallbackPushMsgHandler {

    void defineHandler(DefaultContext context,boolean isSuccess, long oid,String message);
}
