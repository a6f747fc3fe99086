/*
 * Uploads each application's menu to WeChat Work: CpMenuDB.getMenu returns menus keyed by agent
 * id, and CpAppHelper.MenuHelper.create sends them one agent at a time.
 */
package com.vellelia.distro.prod.wechat.cp.yigo.ext;

import com.vellelia.distro.prod.wechat.common.util.WxErrorBuilderUtil;
import com.vellelia.distro.prod.wechat.cp.db.CpMenuDB;
import com.vellelia.distro.prod.wechat.cp.util.CpAppHelper;
import com.vellelia.distro.tech.yigosupport.extension.base.IStaticMethodByNameExtServiceWrapper;
import com.vellelia.yigo.mid.base.DefaultContext;

import java.util.Map;

import me.chanjar.weixin.common.bean.menu.WxMenu;
import me.chanjar.weixin.common.error.WxErrorException;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class WechatCpExtMenuService implements IStaticMethodByNameExtServiceWrapper {

    /**
     * 同步接口，菜单数据上传接口
     */
    public static void syncWxCpMenu(DefaultContext ctx){

        // The key is the agent id passed to create, and the value is that agent's menu.
        Map<Integer, WxMenu> map = CpMenuDB.getMenu(ctx);
        try{
            for(Integer key : map.keySet()){
                // A WeChat error for one agent ends the loop. Agents before it are already
                // updated; later ones in iteration order are not.
                CpAppHelper.MenuHelper.create(key,map.get(key));
            }
        }catch (WxErrorException wxErrorException){

            // rethrow always throws, re-raising the error as the wrapper from WxErrorBuilderUtil.
            ExceptionUtils.rethrow(WxErrorBuilderUtil.builder(wxErrorException));
        }

    }
}
