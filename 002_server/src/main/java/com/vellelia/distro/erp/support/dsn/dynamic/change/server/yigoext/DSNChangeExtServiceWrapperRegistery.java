/*
 * Tells the extension service framework which wrapper classes to expose and under which prefix.
 * Here the list holds a single wrapper, DSNChangeService.
 */
package com.vellelia.distro.erp.support.dsn.dynamic.change.server.yigoext;

import com.vellelia.distro.erp.support.dsn.dynamic.change.server.yigoext.service.DSNChangeService;
import com.vellelia.distro.tech.yigosupport.extension.base.IExtServiceWrapper;
import com.vellelia.distro.tech.yigosupport.extension.intf.IExtServiceWrapperService;

/**
 * 注册动态多数据源扩展服务: DSNChange_DSNChangeService
 */
public class DSNChangeExtServiceWrapperRegistery implements IExtServiceWrapperService {

	@Override
	public String getServicePrefix() {
		return "DSNChange";
	}

	/**
	 * The warning comes from creating a raw Class array, because Java cannot create a generic
	 * array directly.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Class<? extends IExtServiceWrapper>[] getWrappers() {
		return new Class[] { DSNChangeService.class };
	}
}
