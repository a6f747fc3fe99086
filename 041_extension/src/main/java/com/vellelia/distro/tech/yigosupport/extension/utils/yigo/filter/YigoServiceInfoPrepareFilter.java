/*
 * Stores each service call's argument map in ContextUtil before the service runs and removes it in
 * the final step, so code running during the call can read the arguments.
 */
package com.vellelia.distro.tech.yigosupport.extension.utils.yigo.filter;

import com.vellelia.distro.tech.yigosupport.extension.intf.IExtServiceFilter;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.ContextUtil;
import com.vellelia.yigo.mid.base.IServiceContext;

import java.util.Map;

/**
 * 准备Yigo服务上下文的Filter
 */
public class YigoServiceInfoPrepareFilter implements IExtServiceFilter {

	@Override
	public void preProcess(IServiceContext ctx, Map<String, Object> args) throws Throwable {
		// Yigo服务上下文准备将args放入工具中
		ContextUtil.set(args);
	}

	/**
	 * Post-service, error and security hooks do nothing, since finalProcess handles cleanup.
	 */
	@Override
	public void postProcess(IServiceContext ctx, Map<String, Object> args) throws Throwable {
	}

	@Override
	public void errorProcess(IServiceContext ctx, Map<String, Object> args, Throwable e) throws Throwable {
	}

	/**
	 * Undoes the set made in preProcess.
	 */
	@Override
	public void finalProcess(IServiceContext ctx, Map<String, Object> args) throws Throwable {
		// Yigo服务清理上下文
		ContextUtil.remove();
	}

	@Override
	public void checkSecurity(IServiceContext ctx, Map<String, Object> args) throws Throwable {
	}

}
