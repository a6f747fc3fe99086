package com.vellelia.distro.tech.yigosupport.extension.utils.yigo.struct;

import java.util.Map;

import org.json.JSONObject;

/**
 * 服务调用参数 headinfos (JSON) 中的头信息
 */
public class HeadsInfoVO {

	private static final String KEY_HEADINFOS = "headinfos";
	private static final String KEY_SYS_OPT_ID = "Sys_Opt_ID";

	private JSONObject headInfos;

	/**
	 * Null when args has no headinfos; headinfos may be JSON text or a map.
	 */
	@SuppressWarnings("unchecked")
	public static HeadsInfoVO build(Map<String, Object> args) {
		Object value = null == args ? null : args.get(KEY_HEADINFOS);
		if (null == value || "".equals(value)) {
			return null;
		}
		HeadsInfoVO vo = new HeadsInfoVO();
		vo.headInfos = value instanceof Map ? new JSONObject((Map<String, Object>) value) : new JSONObject(value.toString());
		return vo;
	}

	public String getSysOptId() {
		return headInfos.optString(KEY_SYS_OPT_ID, null);
	}
}
