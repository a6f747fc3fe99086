/*
 * Writes DEE import settings into a JSON array of records. configHeader sets a key on every
 * top-level record, and configDetail sets it on every row of one detail table in each record; both
 * work through JSONUtils.foreachJSONPath.
 */
package com.vellelia.distro.tech.yigosupport.extension.dee.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.vellelia.yes.dts.types.OperationTypes;

/**
 * DEE 导入设置 (mule.adapter.*): 主表设置写入每个单据, 明细设置写入该明细表的每一行
 */
public class DTSUtils {

	public static void configHeader(JSONArray data, String key, String value) {
		JSONUtils.foreachJSONPath(data, new NodeItr() {
			@Override
			public void process(JSONObject node) {
				node.put(key, value);
			}
		});
	}

	public static void configDetail(String tableKey, JSONArray data, String key, String value) {
		// The path "$." + tableKey selects that table's rows; records without the table select
		// nothing and are left unchanged.
		JSONUtils.foreachJSONPath(data, "$." + tableKey, new NodeItr() {
			@Override
			public void process(JSONObject node) {
				node.put(key, value);
			}
		});
	}

	/**
	 * The op-plan text of the data transfer, e.g. INSERT_OR_UPDATE gives "insert-or-update".
	 */
	public static String opPlan2Str(OperationTypes opPlan) {
		return opPlan.name().toLowerCase().replace('_', '-');
	}
}
