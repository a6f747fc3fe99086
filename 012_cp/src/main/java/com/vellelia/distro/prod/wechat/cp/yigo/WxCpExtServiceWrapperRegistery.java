/*
 * Tells the extension framework that the six listed wrapper classes provide form services, grouped
 * under the "wechat" prefix.
 */
package com.vellelia.distro.prod.wechat.cp.yigo;

import com.vellelia.distro.prod.wechat.cp.yigo.ext.WechatCpAppService;
import com.vellelia.distro.prod.wechat.cp.yigo.ext.WechatCpExtDeptService;
import com.vellelia.distro.prod.wechat.cp.yigo.ext.WechatCpExtMenuService;
import com.vellelia.distro.prod.wechat.cp.yigo.ext.WechatCpExtService;
import com.vellelia.distro.prod.wechat.cp.yigo.ext.WechatCpExtUserMatchService;
import com.vellelia.distro.prod.wechat.cp.yigo.ext.WechatCpExtUserService;
import com.vellelia.distro.tech.yigosupport.extension.base.IExtServiceWrapper;
import com.vellelia.distro.tech.yigosupport.extension.intf.IExtServiceWrapperService;

/**
 * 窗体服务注册
 *
 */
public class WxCpExtServiceWrapperRegistery implements IExtServiceWrapperService {

	@Override
	public String getServicePrefix() {
		// This is the prefix under which the wrappers' services are exposed.
		return "wechat";
	}

	@Override
	public Class<? extends IExtServiceWrapper>[] getWrappers() {
		// This is a raw Class array, and a new service wrapper is exposed only once its class is
		// added to it.
		return new Class[] { WechatCpExtService.class, WechatCpAppService.class,
				 WechatCpExtUserService.class, WechatCpExtDeptService.class, WechatCpExtMenuService.class
		        , WechatCpExtUserMatchService.class};
	}
}
