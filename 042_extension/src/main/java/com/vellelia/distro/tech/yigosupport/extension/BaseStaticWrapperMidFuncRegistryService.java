/*
 * Adapts a subclass's formula prefix and wrapper classes into a function provider for the mid-tier
 * formula parser. The anonymous provider returned by getFunctionProvider yields exactly one
 * cluster, built from that prefix and those wrappers.
 */
package com.vellelia.distro.tech.yigosupport.extension;

import com.vellelia.distro.tech.yigosupport.extension.impl.BaseStaticWrapperMidFuncImplCluster;
import com.vellelia.distro.tech.yigosupport.extension.intf.IFunctionProviderService;
import com.vellelia.yigo.parser.IFunImplCluster;
import com.vellelia.yigo.parser.IFunctionProvider;

/**
 * 基于当前mid层定义, 使用扩展函数调用的框架
 * 通过注册它本身的一个实现, 使中间层公式可以按 前缀 + Wrapper 类方法 的方式调用
 */
public abstract class BaseStaticWrapperMidFuncRegistryService implements IFunctionProviderService {
	
	//	函数前缀
	protected abstract String getFormulaPrefix();
	//	函数提供类的数据
	protected abstract Class<?>[] getWrappers();
	
	@Override
	public IFunctionProvider getFunctionProvider() {
		return new IFunctionProvider() {
			@Override
			public IFunImplCluster[] getClusters() {
				// Prefix and wrappers are read again on every getClusters call, so each call
				// builds a fresh cluster.
				return new IFunImplCluster[] {
					new BaseStaticWrapperMidFuncImplCluster(getFormulaPrefix(), getWrappers())
				};
			}
		};
	}
	
}
