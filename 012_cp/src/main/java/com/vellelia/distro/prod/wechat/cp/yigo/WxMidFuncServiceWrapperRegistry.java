/*
 * Registers WechatSupportFormula and WxCpMidFuncService with the mid-tier function registry under
 * the "wechat" formula prefix.
 */
package com.vellelia.distro.prod.wechat.cp.yigo;

import com.vellelia.distro.prod.wechat.cp.yigo.eval.WechatSupportFormula;
import com.vellelia.distro.prod.wechat.cp.yigo.mid.WxCpMidFuncService;
import com.vellelia.distro.tech.yigosupport.extension.BaseStaticWrapperMidFuncRegistryService;

/**
 * 自定义MidService
 * 在注册服务中，应该将用户自定义的自定义服务或公式服务都包含进来。
 */


public class WxMidFuncServiceWrapperRegistry extends BaseStaticWrapperMidFuncRegistryService  {
	
	@SuppressWarnings("unchecked")
	@Override
	protected Class<?>[] getWrappers() {
		// A new formula or mid-service class becomes callable only after it is listed here.
		return new Class<?>[]{	WechatSupportFormula.class,
								WxCpMidFuncService.class};
	}

	@Override
	protected String getFormulaPrefix() {
		return "wechat";
	}

}
