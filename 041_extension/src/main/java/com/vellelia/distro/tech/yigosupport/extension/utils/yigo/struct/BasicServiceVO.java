package com.vellelia.distro.tech.yigosupport.extension.utils.yigo.struct;

import java.util.Map;

/**
 * 服务调用的基本信息 (service)
 */
public class BasicServiceVO {

	private String service;

	/**
	 * Null when args is null or names no service.
	 */
	public static BasicServiceVO build(Map<String, Object> args) {
		if (null == args || null == args.get("service")) {
			return null;
		}
		BasicServiceVO vo = new BasicServiceVO();
		vo.service = String.valueOf(args.get("service"));
		return vo;
	}

	public String getService() {
		return service;
	}
}
