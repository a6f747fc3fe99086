/*
 * Static holder for one IWechatCpUserSaveOprSvc. setInstance must be called before getInstance,
 * which otherwise throws an error built by WxErrorBuilderUtil.
 */
package com.vellelia.distro.prod.wechat.cp.register;

import com.vellelia.distro.prod.wechat.common.util.WxErrorBuilderUtil;
import com.vellelia.distro.prod.wechat.cp.intf.IWechatCpUserSaveOprSvc;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class WechatCpUserSaveOprSvcReg {

    private static IWechatCpUserSaveOprSvc instance;

    public static IWechatCpUserSaveOprSvc getInstance() {
        if (instance == null) ExceptionUtils.rethrow(WxErrorBuilderUtil.builder("IWechatCpUserSaveOperatorService no instantiation!"));
        return instance;
    }

    /**
     * A later call replaces the earlier instance.
     */
    public static void setInstance(IWechatCpUserSaveOprSvc instance) {
        WechatCpUserSaveOprSvcReg.instance = instance;
    }
}
