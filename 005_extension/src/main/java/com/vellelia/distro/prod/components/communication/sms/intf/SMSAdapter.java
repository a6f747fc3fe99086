package com.vellelia.distro.prod.components.communication.sms.intf;

import com.vellelia.yigo.mid.base.DefaultContext;

import java.util.Map;

/**
 * 短信发送适配器, 结果中 code 为短信服务的返回码, data 为其原始应答
 */
public interface SMSAdapter {

    /**
     * 验证码短信发送
     */
    Map<String, Object> sendCaptcha(DefaultContext ctx, String mobile, String captcha, long timeoutMs, Map<String, Object> sendArgs) throws Throwable;

    /**
     * 普通短信发送
     */
    Map<String, Object> sendSMSMessage(DefaultContext ctx, String mobile, String message, Map<String, Object> sendArgs) throws Throwable;
}
