/*
 * Contract for supplying a service prefix together with the IExtServiceWrapper classes registered
 * under it.
 */
package com.vellelia.distro.tech.yigosupport.extension.intf;

import com.vellelia.distro.tech.yigosupport.extension.base.IExtServiceWrapper;

public interface IExtServiceWrapperService {

	/**
	 * 服务前缀
	 *
	 * @return 服务前缀
	 */
	String getServicePrefix();

	/**
	 * 服务包装类
	 *
	 * @return 服务包装类的数组
	 */
	Class<? extends IExtServiceWrapper>[] getWrappers();

}
