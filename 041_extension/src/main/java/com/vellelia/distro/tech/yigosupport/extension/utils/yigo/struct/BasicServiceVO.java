package com.vellelia.distro.tech.yigosupport.extension.utils.yigo.struct;

import java.util.Map;

/**
 * 服务调用的基本信息 (service, cmd, formKey)
 */
public class BasicServiceVO {

	private String service;
	private String cmd;
	private String formKey;

	/**
	 * Null when args is null or names no service.
	 */
	public static BasicServiceVO build(Map<String, Object> args) {
		if (null == args || null == args.get("service")) {
			return null;
		}
		BasicServiceVO vo = new BasicServiceVO();
		vo.service = String.valueOf(args.get("service"));
		vo.cmd = null == args.get("cmd") ? null : String.valueOf(args.get("cmd"));
		vo.formKey = null == args.get("formKey") ? null : String.valueOf(args.get("formKey"));
		return vo;
	}

	public String getService() {
		return service;
	}

	public String getCmd() {
		return cmd;
	}

	public String getFormKey() {
		return formKey;
	}
}
