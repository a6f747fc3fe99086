/*
 * Exposes a Yigo parser function provider built from what a subclass supplies: a formula prefix,
 * an array of wrapper classes and FunctionBuildOptions. All three go into a single
 * BaseStaticWrapperMidFuncImplCluster. The abstract getters are called again on every getClusters
 * call, so each call builds a fresh cluster from their current values.
 */
package com.vellelia.distro.tech.yigosupport.extension;

import com.vellelia.distro.tech.yigosupport.extension.impl.BaseStaticWrapperMidFuncImplCluster;
import com.vellelia.distro.tech.yigosupport.extension.intf.IFunctionProviderService;
import com.vellelia.yigo.parser.IFunImplCluster;
import com.vellelia.yigo.parser.IFunctionProvider;

public abstract class BaseStaticWrapperMidFuncRegistryService implements IFunctionProviderService {

	/**
	 * 公式前缀
	 * @return 公式前缀
	 */
	protected abstract String getFormulaPrefix();
	
	/**
	 * 公式封装类
	 * @return 公式封装类
	 */
	protected abstract Class<?>[] getWrappers();
	
	/**
	 * 默认是生成包含类名的公式，可以根据子类实现来选择
	 * @return Options
	 */
	protected FunctionBuildOptions getBuildOptions() {
		// By default the class name is included; a subclass can override this and return options
		// built with withClassName(false).
		return FunctionBuildOptions.createDefault();
	}
	
	@Override
	public IFunctionProvider getFunctionProvider() {
		// An anonymous provider whose getClusters always returns a one-element array.
		return new IFunctionProvider() {
			@Override
			public IFunImplCluster[] getClusters() {
				return new IFunImplCluster[] {
					new BaseStaticWrapperMidFuncImplCluster(getFormulaPrefix(), getWrappers(), getBuildOptions())
				};
			}
		};
	}
	
	/**
	 * 公式生成参数
	 */
	public static class FunctionBuildOptions {
		
		/**
		 * 创建默认的 Options
		 * 则以下属性生效:
		 *  - 参数=true: {@link #withClassName}
		 * @return 默认的 Options
		 */
		public static FunctionBuildOptions createDefault() {
			FunctionBuildOptions options = new FunctionBuildOptions();
			// withClassName returns the same instance, so settings can be chained after creation.
			return options
					.withClassName(true);
		}
		
		/**
		 * 公式中是否添加类名
		 */
		private boolean withClassName;
		
		public FunctionBuildOptions withClassName(boolean withClassName) {
			this.setWithClassName(withClassName);
			return this;
		}

		public boolean isWithClassName() {
			return withClassName;
		}

		public void setWithClassName(boolean withClassName) {
			this.withClassName = withClassName;
		}
		
	}
}
