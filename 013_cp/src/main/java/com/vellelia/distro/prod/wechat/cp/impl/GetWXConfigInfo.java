/*
 * Service command that signs a page URL for the JS-SDK and returns appId, agentId, timestamp,
 * nonceStr and signature as an ordered JSON object. The agent id comes from the agentId argument
 * when it is given; otherwise it is the app whose secret equals the static appSecretKey, which
 * setAppSecretKey must have set before doCmd runs. Apps from the database are searched before
 * those from the yml config, and no match raises the CODE_1007 error.
 */
package com.vellelia.distro.prod.wechat.cp.impl;

import com.alibaba.fastjson.JSONObject;
import com.vellelia.distro.prod.wechat.common.enums.YigoWxCpErrorMsgEnum;
import com.vellelia.distro.prod.wechat.common.util.WxErrorBuilderUtil;
import com.vellelia.distro.prod.wechat.cp.WxCpConfiguration;
import com.vellelia.distro.prod.wechat.cp.db.CpAppAgentDB;
import com.vellelia.distro.prod.wechat.cp.struc.WxCpAppConfigStructure;
import com.vellelia.distro.prod.wechat.cp.util.CpAppHelper;
import com.vellelia.yes.common.struct.StringHashMap;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IExtService;

import java.util.ArrayList;
import java.util.List;

import me.chanjar.weixin.common.bean.WxJsapiSignature;
import me.chanjar.weixin.common.error.WxErrorException;

/**
 * 服务 GetWXConfigInfo: 返回页面调用企业微信 JS-SDK (wx.config) 所需的配置.
 * 参数 url 为调用页面的地址; agentId 可省略, 省略时使用过滤器记下的应用密钥所属的应用.
 */
public class GetWXConfigInfo implements IExtService {

    /**
     * Volatile so a value stored by setAppSecretKey on one thread is seen by doCmd calls on other
     * threads.
     */
    private static volatile String appSecretKey;

    public static void setAppSecretKey(String corpSecret) {
        appSecretKey = corpSecret;
    }

    @Override
    public Object doCmd(DefaultContext context, StringHashMap<Object> args) throws Throwable {
        Object para = args.get("agentId");
        // Null or empty agentId falls back to the secret lookup; any other text must parse as an
        // int, else NumberFormatException leaves doCmd. Example: "1000002" gives 1000002.
        int agentId = para == null || para.toString().isEmpty() ? getAgentIdBySecret() : Integer.parseInt(para.toString());
        // String.valueOf turns a missing url into the text "null", which is then signed as it
        // stands.
        String url = String.valueOf(args.get("url"));
        WxJsapiSignature signature = CpAppHelper.createJsapiSignature(agentId, url);
        // The true flag makes the JSONObject keep insertion order, so the keys come out in the
        // order they are put below.
        JSONObject result = new JSONObject(true);
        result.put("appId", signature.getAppId());
        result.put("agentId", agentId);
        result.put("timestamp", signature.getTimestamp());
        result.put("nonceStr", signature.getNonceStr());
        result.put("signature", signature.getSignature());
        return result;
    }

    private static int getAgentIdBySecret() throws WxErrorException {
        // Copied into a new list so addAll below leaves the database map untouched; database apps
        // come first, so on a shared secret the database entry wins.
        List<WxCpAppConfigStructure> apps = new ArrayList<>(CpAppAgentDB.getAppConfigs().values());
        apps.addAll(WxCpConfiguration.getYmlWxCpCorpConfig().getAppConfigs());
        for (WxCpAppConfigStructure app : apps) {
            // While appSecretKey is null no app matches, so the loop ends and the error is thrown.
            if (appSecretKey != null && appSecretKey.equals(app.getSecret())) {
                // Unboxes the Integer agent id, so an app with a null agentId throws
                // NullPointerException here.
                return app.getAgentId();
            }
        }
        throw WxErrorBuilderUtil.builder(YigoWxCpErrorMsgEnum.CODE_1007);
    }
}
