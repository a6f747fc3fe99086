/*
 * Parses the request body with fastjson and answers with a result map that marks success and
 * carries the documentNumber of a top-level JSON object.
 */
package com.vellelia.distro.prod.datasync.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.vellelia.yigo.mid.base.DefaultContext;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 接收数据: 数据须为 JSON, 否则抛出异常由调用方记为失败; 结果与单据编号(数据中的 documentNumber)
 * 随接收记录保存在 DS_ReceiveData
 */
@Component
public class DefaultReceiveData implements IReceiveData {

	@Override
	public Map<String, Object> receiveData(DefaultContext context, String requestData, String businessType) throws Throwable {
		// Text that is not valid JSON makes fastjson throw here, so the exception leaves this
		// method before any result is built.
		Object data = JSON.parse(requestData);
		// A null parse result becomes an Error instead of a result map.
		if (data == null) {
			throw new Error("接收数据为空");
		}
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("result", "success");
		// Only a top-level object can carry the key: an array or scalar gives an empty string, and
		// an object without documentNumber gives null.
		resultMap.put("documentNumber", data instanceof JSONObject ? ((JSONObject) data).getString("documentNumber") : "");
		return resultMap;
	}
}
