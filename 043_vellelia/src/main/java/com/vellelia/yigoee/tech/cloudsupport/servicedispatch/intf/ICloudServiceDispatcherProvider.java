package com.vellelia.yigoee.tech.cloudsupport.servicedispatch.intf;

import com.vellelia.distro.tech.yigocompatibility.shadow.com.vellelia.yigo.mid.server.dispatcher.IServiceDispatcherShadow;
import com.vellelia.yigoee.tech.cloudsupport.servicedispatch.struct.ServiceIdParts;

/**
 * 构建远程服务提供器
 */
public interface ICloudServiceDispatcherProvider {
	/**
	 * 构建远程服务提供器
	 * @param serviceIdParts
	 * @return
	 */
	IServiceDispatcherShadow build(ServiceIdParts serviceIdParts);
	
}
