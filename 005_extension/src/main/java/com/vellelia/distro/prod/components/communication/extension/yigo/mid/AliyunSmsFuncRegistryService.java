/*
 * Gives the base static-wrapper registry AliyunSmsSupportFormula and the "aliyunSms" prefix, so
 * that class's static methods are registered as formula functions under that prefix.
 */
package com.vellelia.distro.prod.components.communication.extension.yigo.mid;

import com.vellelia.distro.prod.components.communication.extension.yigo.eval.AliyunSmsSupportFormula;
import com.vellelia.distro.tech.yigosupport.extension.BaseStaticWrapperMidFuncRegistryService;

public class AliyunSmsFuncRegistryService extends BaseStaticWrapperMidFuncRegistryService {

	@Override
	protected String getFormulaPrefix() {
		return "aliyunSms";
	}

	@Override
	protected Class<?>[] getWrappers() {
		// A raw array with one entry; adding a class here registers its methods too.
		return new Class[] {
			AliyunSmsSupportFormula.class
		};
	}

}
