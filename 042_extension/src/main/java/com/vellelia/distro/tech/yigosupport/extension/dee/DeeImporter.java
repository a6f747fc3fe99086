/*
 * Holds a fastjson array of records bound for Yigo's DEE/DTS data transfer. Static factories build
 * it from an existing array, a single object or a list. Chainable edit methods rewrite nodes
 * matched by a JSON path through JSONUtils.foreachJSONPath, and config methods write
 * mule.adapter.* settings as headers or per-detail-table entries through DTSUtils. The array is
 * serialized only when it is sent, either to DataTransferService.multiDataTransfer or to a
 * caller's RawConnection, so every edit and config call must come before that.
 */
package com.vellelia.distro.tech.yigosupport.extension.dee;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.vellelia.distro.tech.yigosupport.extension.dee.impl.DTSUtils;
import com.vellelia.distro.tech.yigosupport.extension.dee.impl.JSONUtils;
import com.vellelia.distro.tech.yigosupport.extension.dee.impl.NodeItr;
import com.vellelia.yes.dts.DataTransferService;
import com.vellelia.yes.dts.data.DTSDataProvider;
import com.vellelia.yes.dts.types.OperationTypes;
import com.vellelia.yigo.mid.base.DefaultContext;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Yigo DEE工具
 * 
 * 1. 遵守yigo DEE协议，导入 json array 到yigo系统
 * 2. 提供 json 操作接口，处理导入需要转换的数据
 */
public class DeeImporter
{	
	/**
	 * Every edit and config call mutates this array in place.
	 */
	private JSONArray data;
	
	private DeeImporter()
	{
		// Each factory replaces this empty array right after construction.
		data = new JSONArray();
	}

	public static DeeImporter fromJSONArray(JSONArray data)
	{
		DeeImporter di = new DeeImporter();
		// No copy is made: later edits change the caller's own array.
		di.data = data;
		return di;
	}
	
	public static DeeImporter fromJSONObject(JSONObject json)
	{
		DeeImporter di = new DeeImporter();
		JSONArray data = new JSONArray();
		data.add(json);
		di.data = data;
		return di;
	}

	public static <T> DeeImporter fromList(List<T> list)
	{
		DeeImporter di = new DeeImporter();
		JSONArray data = new JSONArray();
		for (T o : list)
		{
			// Each element must convert to a JSON object; an element such as a plain string or
			// number makes this cast throw ClassCastException, and an empty list gives an empty
			// array.
			JSONObject json = (JSONObject) JSON.toJSON(o);
			data.add(json);
		}
		di.data = data;
		return di;
	}
	
	public static DeeImporter fromObject(Object object)
	{
		// 此处强制转换
		JSONObject json = (JSONObject) JSON.toJSON(object);
		return fromJSONObject(json);
	}
	
	public JSONArray getData()
	{
		return data;
	}
	
	/************************************ 导入前的数据操作 ************************************/
	
	public DeeImporter renameNode(String parentJsonPath,final String oldNodeName,final String newNodeName)
	{
		JSONUtils.foreachJSONPath(data, parentJsonPath, new NodeItr()
		{
			@Override
			public void process(JSONObject node)
			{
				// An absent or null-valued key leaves the node untouched; an existing newNodeName
				// entry is overwritten.
				Object child = node.get(oldNodeName);
				if(null != child)
				{
					node.remove(oldNodeName);
					node.put(newNodeName, child);
				}
			}
		});;
		return this;
	}
	
	public DeeImporter removeNode(String parentJsonPath,final String nodeName)
	{
		JSONUtils.foreachJSONPath(data, parentJsonPath, new NodeItr()
		{
			@Override
			public void process(JSONObject node)
			{
				// Removing a key the node lacks changes nothing.
				node.remove(nodeName);
			}
		});;
		return this;
	}
	
	public DeeImporter aggregateAsJSONString(String parentJsonPath,final String nodeName)
	{
		JSONUtils.foreachJSONPath(data, parentJsonPath, new NodeItr()
		{
			@Override
			public void process(JSONObject node)
			{
				Object child = node.get(nodeName);
				if(null != child)
				{
					// Numbers, strings and dates stay as they are; anything else, e.g. a nested
					// object {"a":1} or a Boolean true, is replaced by its JSON text, here {"a":1}
					// or true as a string.
					if(child instanceof Number || child instanceof String || child instanceof Date){
						// 不需要转换类型
					}else{
						// 转换为字符串
						node.put(nodeName, JSON.toJSONString(child));
					}
				}
			}
		});;
		return this;
	}
	
	/************************************ 导入前的数据操作 ************************************/

	/**
	 * 配置导入的单据标识
	 * @param thingName
	 * @return
	 */
	public DeeImporter configThingName(String thingName)
	{
		// Header values apply to the data as a whole, while the configDetail calls below are
		// scoped to one table.
		DTSUtils.configHeader(data, "mule.adapter.thing-name", thingName);
		return this;
	}

	/**
	 * 配置导入的目标标识
	 * @param formKey
	 * @return
	 */
	public DeeImporter configFormKey(String formKey)
	{
		DTSUtils.configHeader(data, "mule.adapter.formkey", formKey);
		return this;
	}
	
	/**
	 * 配置主表导入操作类型
	 * @param opPlan
	 * @return
	 */
	public DeeImporter configOpPlan(OperationTypes opPlan)
	{		
		// The enum is turned into its name string so both overloads write the same header.
		String opName = DTSUtils.opPlan2Str(opPlan);
		return configOpPlan(opName);
	}

	/**
	 * 配置主表导入操作类型
	 * @param opPlanName
	 * @return
	 */
	public DeeImporter configOpPlan(String opPlanName)
	{
		DTSUtils.configHeader(data, "mule.adapter.op-plan", opPlanName);
		return this;
	}

	/**
	 * 配置主键字段（主表）
	 * @param idFields
	 * @return
	 */
	public DeeImporter configIdFields(String... idFields)
	{
		// Example: configIdFields("No", "Date") writes the header value "No,Date".
		String flds = StringUtils.join(idFields, ",");
		DTSUtils.configHeader(data, "mule.adapter.id-fields", flds);
		return this;
	}
	
	/**
	 * 配置系统 key 返回
	 * @param field
	 * @return
	 */
	public DeeImporter configReturnFields(String... field)
	{
		String fields = StringUtils.join(field, ",");
		DTSUtils.configHeader(data, "mule.adapter.return-fields", fields);
		return this;
	}

	/**
	 * 配置修改单据时，带有 oid 但是数据包中找不到的明细表
	 * - 单据条目中未找到对应领域对象
	 * - 单据条目中带有 oid
	 * 则删除该明细
	 * @param tableKeys
	 */
	public DeeImporter configAutoDeleteUnknownDetail(String... tableKeys)
	{
		String tbls = StringUtils.join(tableKeys, ",");
		DTSUtils.configHeader(data, "mule.adapter.auto-delete-unknown-detail", tbls);
		return this;
	}

	/**
	 * 配置明细导单类型
	 * @param tableName
	 * @param opPlan
	 * @return
	 */
	public DeeImporter configDetailOpPlan(String tableName,OperationTypes opPlan)
	{
		String opName = DTSUtils.opPlan2Str(opPlan);
		return configDetailOpPlan(tableName, opName);
	}

	/**
	 * 配置明细导单类型
	 * @param tableName
	 * @param opPlanName
	 * @return
	 */
	public DeeImporter configDetailOpPlan(String tableName,String opPlanName)
	{
		// Unlike configHeader, this setting is tied to the named detail table.
		DTSUtils.configDetail(tableName, data, "mule.adapter.op-plan", opPlanName);
		return this;
	}
	
	/**
	 * 配置明细表主键字段
	 * @param tableName
	 * @param idFields
	 * @return
	 */
	public DeeImporter configDetailIdFields(String tableName,String... idFields)
	{
		String flds = StringUtils.join(idFields, ",");
		DTSUtils.configDetail(tableName, data, "mule.adapter.id-fields", flds);
		return this;
	}
	
	/************************************ 导入操作 ************************************/
	
	/**
	 * 导入数据
	 * 
	 * @param ctx
	 * @return
	 * @throws Throwable
	 */
	public org.json.JSONArray importData(DefaultContext ctx) throws Throwable
	{
		// Passes transfer type 1 to multiDataTransfer; saveData differs only by passing 0.
		return _doImport(ctx, 1);
	}
	
	/**
	 * 保存数据
	 * 
	 * @param ctx
	 * @return
	 * @throws Throwable
	 */
	public org.json.JSONArray saveData(DefaultContext ctx) throws Throwable
	{
		return _doImport(ctx, 0);
	}
	
	/**
	 * The array is serialized once at this point, and the result is cast to org.json.JSONArray, so
	 * any other return type from multiDataTransfer throws ClassCastException.
	 */
	private org.json.JSONArray _doImport(DefaultContext ctx,int transType) throws Throwable
	{
		// 以字符串资源为输入来源导入 DEE 结构的文档数据
		DTSDataProvider dtsDataBuilder = new DTSDataProvider();
		
		// 执行数据导入、该方法第一个参数是上下文信息，第二个是具体的 DTSDataProvider 对象
		// 第三个参数是符合 mule 标准的 DataSet 的 json字符串，第四个是执行的类型
		return (org.json.JSONArray)DataTransferService.multiDataTransfer(ctx, dtsDataBuilder, data.toJSONString(),transType);
	}
	
	public org.json.JSONArray callRemoteGateway(RawConnection conn)
	{
		// The connection alone decides the transport; its reply must be JSON array text, or the
		// org.json constructor throws JSONException.
		String result = conn.post(data.toJSONString());
		return new org.json.JSONArray(result);
	}
	
	/**
	 * Takes the request body as serialized JSON and returns the raw response text.
	 */
	public static interface RawConnection
	{
		String post(String body);
	}
}
