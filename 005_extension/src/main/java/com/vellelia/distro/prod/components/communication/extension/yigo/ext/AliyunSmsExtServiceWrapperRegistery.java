/*
 * Registers AliyunSmsExtService as an extension-service wrapper under the "aliyunSms" service
 * prefix.
 */
package com.vellelia.distro.prod.components.communication.extension.yigo.ext;

import com.vellelia.distro.prod.components.communication.extension.yigo.services.AliyunSmsExtService;
import com.vellelia.distro.tech.yigosupport.extension.base.IExtServiceWrapper;
import com.vellelia.distro.tech.yigosupport.extension.intf.IExtServiceWrapperService;

public class AliyunSmsExtServiceWrapperRegistery implements IExtServiceWrapperService {

	/**
	 * Creating a raw Class array and returning it as a generic array type triggers the unchecked
	 * warning.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Class<? extends IExtServiceWrapper>[] getWrappers() {
		return new Class[] {
			AliyunSmsExtService.class
		};
	}

	@Override
	public String getServicePrefix() {
		// The same string is the formula prefix in AliyunSmsFuncRegistryService, so formulas and
		// services share one name.
		return "aliyunSms";
	}

}
