package com.vellelia.yigoee.tech.cloudsupport.servicedispatch.intf;

import com.vellelia.distro.tech.yigocompatibility.shadow.com.vellelia.yigo.mid.server.ServiceRequestShadow;

/**
 * 本地 Yigo 服务处理器。可用于自定义的一些鉴权逻辑。
 */
public interface ILocalAuthHandler {

	/**
	 * @param serviceRequest
	 * @return
	 */
	ServiceRequestShadow process(ServiceRequestShadow serviceRequest);
}
