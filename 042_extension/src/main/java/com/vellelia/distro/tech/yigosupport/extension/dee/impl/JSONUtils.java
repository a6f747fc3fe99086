package com.vellelia.distro.tech.yigosupport.extension.dee.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import org.apache.commons.lang3.StringUtils;

/**
 * DEE 数据 (JSONArray, 每项为一个单据) 的遍历工具
 */
public class JSONUtils {

	/**
	 * Calls itr for every top-level record.
	 */
	public static void foreachJSONPath(JSONArray data, NodeItr itr) {
		foreachJSONPath(data, null, itr);
	}

	/**
	 * Calls itr for every JSON object the path selects inside each record, e.g. "$.Dtl" gives the
	 * rows of the detail table Dtl; a blank path or "$" gives the record itself.
	 */
	public static void foreachJSONPath(JSONArray data, String jsonPath, NodeItr itr) {
		for (Object record : data) {
			Object found = StringUtils.isBlank(jsonPath) ? record : JSONPath.eval(record, jsonPath);
			if (found instanceof JSONObject) {
				itr.process((JSONObject) found);
			} else if (found instanceof Iterable) {
				for (Object node : (Iterable<?>) found) {
					if (node instanceof JSONObject) {
						itr.process((JSONObject) node);
					}
				}
			}
		}
	}
}
