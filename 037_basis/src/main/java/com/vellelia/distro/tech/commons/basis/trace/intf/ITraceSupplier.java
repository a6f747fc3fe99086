package com.vellelia.distro.tech.commons.basis.trace.intf;

/**
 * 可抛出异常的 Supplier 接口 (内部会抛出受检异常的lambda可直接使用)
 *
 */
public interface ITraceSupplier<T> {

	/**
	 * 执行代码并返回结果
	 */
	T get() throws Throwable;

}
