/*
 * A deprecated listener with no logic of its own: invoke passes the given context straight to
 * ServiceLoaderRegisteringUtil.invoke.
 */
package com.vellelia.distro.tech.yigosupport.extension;

import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.ServiceLoaderRegisteringUtil;
import com.vellelia.yes.base.IStartListener;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.base.IUpdateListener;

/**
 * 使用 JDK ServiceLoader 来组织和管理 Yigo 扩展功能
 * 
 * @deprecated 使用 {@link ServiceLoaderRegisteringUtil}
 */
@Deprecated
public class ServiceLoaderRegisteringStartListener implements IStartListener, IUpdateListener {

	@Override
	public void invoke(DefaultContext ctx) throws Throwable {
		ServiceLoaderRegisteringUtil.invoke(ctx);
	}


}
