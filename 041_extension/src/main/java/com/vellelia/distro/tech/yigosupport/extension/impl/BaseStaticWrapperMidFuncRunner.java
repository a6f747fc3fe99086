/*
 * Runs one formula by calling a public static method of a wrapper class, looked up by name at each
 * evaluation.
 */
package com.vellelia.distro.tech.yigosupport.extension.impl;

import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.parser.IMidFunctionImpl;

/**
 * 中间层公式实现: 调用 Wrapper 类中指定名称的 public static 方法 (可带前置的 DefaultContext 参数)
 */
public class BaseStaticWrapperMidFuncRunner implements IMidFunctionImpl {

	private final Class<?> wrapper;
	private final String methodName;

	public BaseStaticWrapperMidFuncRunner(Class<?> wrapper, String methodName) {
		this.wrapper = wrapper;
		this.methodName = methodName;
	}

	public String getWrapperInfo() {
		return wrapper.getName() + "." + methodName;
	}

	@Override
	public Object evaluate(DefaultContext context, String name, Object[] args) throws Throwable {
		// The lookup runs on every call and receives the raw args, which may be null; only the run
		// itself gets an empty array in place of null.
		String method = WrapperUtils.findStaticMethod(context, wrapper, args, methodName);
		return WrapperUtils.tryRunStaticMethod(context, wrapper, method, null == args ? new Object[0] : args);
	}
}
