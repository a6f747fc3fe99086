package com.vellelia.distro.prod.wechat.cp.intf;

import com.vellelia.yigo.mid.base.DefaultContext;

import java.util.Map;

import me.chanjar.weixin.cp.bean.WxCpUser;

public interface IWechatCpUserSaveOprSvc {

    /**
     * 同步运营人员数据.
     *
     * @param context
     * @param wxCpUserListMap key=userId, value=WxCpUser
     * @return key=失败or成功, value=处理结果(成功为条数, 失败为异常信息)
     */
    Map<String, String> save(DefaultContext context, Map<String, WxCpUser> wxCpUserListMap);
}
