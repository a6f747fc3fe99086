/*
 * Its defaults give a wrapper its simple class name as its name, and its fully qualified class
 * name as both implementation and description.
 */
package com.vellelia.distro.tech.yigosupport.extension.base;

import com.vellelia.yigo.mid.service.IExtService;

/**
 * 配合使用 "ServicePrefix + 下划线 + getName()" 作为服务名
 */
public interface IExtServiceWrapper extends IExtService {
	
	public default String getName() {
		return this.getClass().getSimpleName();
	}
	
	public default String getImpl() {
		return this.getClass().getName();
	}
	
	public default String getDescription() {
		return this.getClass().getName();
	}
	
}
