/*
 * Sends SMS through Aliyun's SendSms API using a generic CommonRequest built from the static
 * settings in AliyunSmsConfig. Both send methods follow the same path. Each builds a client from
 * region and credentials and resolves the sign name and template code from sendArgs, either
 * directly or through CacheUtils lookups. It then merges any caller TemplateParam JSON with the
 * captcha or message, posts the request and returns the raw response body with its Code field.
 */
package com.vellelia.distro.prod.components.communication.extension.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyuncs.CommonRequest;
import com.aliyuncs.CommonResponse;
import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.http.MethodType;
import com.aliyuncs.profile.DefaultProfile;
import com.vellelia.distro.prod.components.communication.extension.AliyunSmsConfig;
import com.vellelia.distro.prod.components.communication.extension.utils.CacheUtils;
import com.vellelia.distro.prod.components.communication.sms.intf.SMSAdapter;
import com.vellelia.yigo.mid.base.DefaultContext;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AliyunSMSAdapter implements SMSAdapter {

    private static Logger logger = LoggerFactory.getLogger(AliyunSMSAdapter.class);

    /**
     * 验证码短信发送
     *
     * @param ctx       上下文
     * @param mobile    接收手机号
     * @param capthca   验证码
     * @param timeoutMs 超时时间
     * @param sendArgs  发送参数
     * @return 发送结果
     */
    @Override
    public Map<String, Object> sendCaptcha(DefaultContext ctx, String mobile, String capthca, long timeoutMs, Map<String, Object> sendArgs) throws Throwable {

        Map<String, Object> result = new HashMap<>();
        String info = "接收手机号是: " + mobile + " , 验证码: " + capthca + ", 超时时间: " + timeoutMs + ", 发送参数: " + JSON.toJSONString(sendArgs);
        // A profile and client are built on every call from the current static settings; none is
        // kept between sends.
        DefaultProfile profile = DefaultProfile.getProfile(
                AliyunSmsConfig.getRegionId(),
                AliyunSmsConfig.getAccessKeyId(),
                AliyunSmsConfig.getAccessKeySecret());
        DefaultAcsClient client = new DefaultAcsClient(profile);
        CommonRequest request = new CommonRequest();
        request.setSysMethod(MethodType.POST);
        // Endpoint and region come from AliyunSmsConfig, while the API version and action are
        // fixed, so only SendSms on that version is called.
        request.setSysDomain(AliyunSmsConfig.getEndpoint());
        request.setSysVersion("2017-05-25");
        request.setSysAction("SendSms");
        request.putQueryParameter("RegionId", AliyunSmsConfig.getRegionId());
        request.putQueryParameter("PhoneNumbers", mobile);

        String signName;
        String templateCode;
        // The first matching source wins: explicit signName plus templateCode, then a relation
        // smsId, then separate signId and templateId; with none of these the send fails before any
        // request. For example, args holding smsId together with signName and templateCode use the
        // explicit pair.
        if (sendArgs.containsKey("signName") && sendArgs.containsKey("templateCode")) {
            signName = sendArgs.get("signName").toString();
            templateCode = sendArgs.get("templateCode").toString();
        } else if (sendArgs.containsKey("smsId")) {
            String smsId = sendArgs.get("smsId").toString();
            // Resolves both values through one relation row; an unknown smsId yields an empty map,
            // so both values come back null.
            Map<String, String> map = CacheUtils.getSignAndTemplate(ctx, smsId);
            signName = map.get("signName");
            templateCode = map.get("templateCode");
        } else if (sendArgs.containsKey("signId") && sendArgs.containsKey("templateId")) {
            signName = CacheUtils.getSignName(ctx, sendArgs.get("signId").toString());
            templateCode = CacheUtils.getTemplateCode(ctx, sendArgs.get("templateId").toString());
        } else {
            throw new RuntimeException("缺少必须的参数：短信签名和模板");
        }
        request.putQueryParameter("SignName", signName);
        request.putQueryParameter("TemplateCode", templateCode);
        JSONObject paramter = new JSONObject();
        // The caller's TemplateParam must be a JSON object string; its keys are kept and the
        // captcha is added under code, so {"name":"A"} with captcha 1234 is sent as
        // {"name":"A","code":"1234"}, and a code key already present is overwritten.
        if (sendArgs.containsKey("TemplateParam")) {
            paramter = JSON.parseObject(sendArgs.get("TemplateParam").toString());
        }
        // SmsUpExtendCode and OutId are passed through only when present, converted with toString.
        if (sendArgs.containsKey("SmsUpExtendCode")) {
            request.putQueryParameter("SmsUpExtendCode", sendArgs.get("SmsUpExtendCode").toString());
        }
        if (sendArgs.containsKey("OutId")) {
            request.putQueryParameter("OutId", sendArgs.get("OutId").toString());
        }
        paramter.put("code", capthca);
        request.putQueryParameter("TemplateParam", paramter.toJSONString());
        CommonResponse response = client.getCommonResponse(request);
        String data = response.getData();
        // Code is read from the JSON response body; the result map carries it under code and the
        // whole body under data.
        String code = JSON.parseObject(data).getString("Code");
        logger.info("阿里云短信服务- send info -> {}, response  -> {}", info, data);
        result.put("data", data);
        result.put("code", code);
        return result;

    }

    /**
     * Same request flow as sendCaptcha, but the text goes into TemplateParam under message instead
     * of code.
     */
    @Override
    public Map<String, Object> sendSMSMessage(DefaultContext ctx, String mobile, String message, Map<String, Object> sendArgs) throws Throwable {
        Map<String, Object> result = new HashMap<>();
        // A null sendArgs is replaced by an empty map, which then reaches the final else branch
        // below and fails for lack of sign and template.
        if (sendArgs == null)
            sendArgs = new HashMap<>();
        String info = "接收手机号：" + mobile + " , message =" + message + ", sendArgs=" + JSON.toJSONString(sendArgs);
        DefaultProfile profile = DefaultProfile.getProfile(
                AliyunSmsConfig.getRegionId(),
                AliyunSmsConfig.getAccessKeyId(),
                AliyunSmsConfig.getAccessKeySecret());
        DefaultAcsClient client = new DefaultAcsClient(profile);
        CommonRequest request = new CommonRequest();
        request.setSysMethod(MethodType.POST);
        request.setSysDomain(AliyunSmsConfig.getEndpoint());
        request.setSysVersion("2017-05-25");
        request.setSysAction("SendSms");
        request.putQueryParameter("RegionId", AliyunSmsConfig.getRegionId());
        request.putQueryParameter("PhoneNumbers", mobile);

        String signName;
        String templateCode;
        if (sendArgs.containsKey("signName") && sendArgs.containsKey("templateCode")) {
            signName = sendArgs.get("signName").toString();
            templateCode = sendArgs.get("templateCode").toString();
        } else if (sendArgs.containsKey("smsId")) {
            String smsId = sendArgs.get("smsId").toString();
            Map<String, String> map = CacheUtils.getSignAndTemplate(ctx, smsId);
            signName = map.get("signName");
            templateCode = map.get("templateCode");
        } else if (sendArgs.containsKey("signId") && sendArgs.containsKey("templateId")) {
            signName = CacheUtils.getSignName(ctx, sendArgs.get("signId").toString());
            templateCode = CacheUtils.getTemplateCode(ctx, sendArgs.get("templateId").toString());
        } else {
            throw new RuntimeException("缺少必须的参数：短信签名和模板");
        }
        request.putQueryParameter("SignName", signName);
        request.putQueryParameter("TemplateCode", templateCode);
        JSONObject paramter = new JSONObject();
        if (sendArgs.containsKey("TemplateParam")) {
            paramter = JSON.parseObject(sendArgs.get("TemplateParam").toString());
        }
        if (sendArgs.containsKey("SmsUpExtendCode")) {
            request.putQueryParameter("SmsUpExtendCode", sendArgs.get("SmsUpExtendCode").toString());
        }
        if (sendArgs.containsKey("OutId")) {
            request.putQueryParameter("OutId", sendArgs.get("OutId").toString());
        }
        // Overwrites any message key the caller put in TemplateParam, as code is overwritten in
        // sendCaptcha.
        paramter.put("message", message);
        request.putQueryParameter("TemplateParam", paramter.toJSONString());
        CommonResponse response = client.getCommonResponse(request);
        String data = response.getData();
        String code = JSON.parseObject(data).getString("Code");
        logger.info("阿里云短信服务- send info -> {}, response  -> {}", info, data);
        result.put("data", data);
        result.put("code", code);
        return result;
    }


}
