package com.vellelia.distro.tech.yigosupport.extension.intf;

import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.struct.ServiceIdParts;

import java.util.Map;

/**
 * ServiceId提供器/计算器.
 */
public interface IServiceIdCalculator {
	/**
	 * 将ServiceID作为参数传递到计算器. 此参数非必须, 计算器应当调用IServiceIdAccessor解析此参数判断是否计算
	 */
	String ARGUMENT_NAME_SERVICE = "service";
	/**
	 * 将Cmd作为参数传递到计算器. 此参数非必须, 计算器应当调用IServiceIdAccessor解析此参数判断是否计算
	 */
	String ARGUMENT_NAME_CMD = "cmd";
	/**
	 * 将ItemKey作为参数传递到计算器. 此参数非必须, 计算器应当调用IServiceIdAccessor解析此参数判断是否计算
	 */
	String ARGUMENT_NAME_ITEM_KEY = "itemKey";
	/**
	 * 将FormKey作为参数传递到计算器. 此参数非必须, 计算器应当调用IServiceIdAccessor解析此参数判断是否计算
	 */
	String ARGUMENT_NAME_FORM_KEY = "formKey";
	/**
	 * 将MetaFormKey作为参数传递到计算器. 此参数非必须, 计算器应当调用IServiceIdAccessor解析此参数判断是否计算
	 */
	String ARGUMENT_NAME_METAFORM_KEY = "metaFormKey";
	/**
	 * 将DataObjectKey作为参数传递到计算器. 此参数非必须, 计算器应当调用IServiceIdAccessor解析此参数判断是否计算
	 */
	String ARGUMENT_NAME_DATAOBJECT_KEY = "dataObjectKey";
	/**
	 * 将ExtSvrName作为参数传递到计算器. 此参数非必须, 计算器应当调用IServiceIdAccessor解析此参数判断是否计算
	 */
	String ARGUMENT_NAME_EXT_SVR_NAME = "extSvrName";
	
	/**
	 * 传入ServiceIdParts并计算Id. 实现应自行解析
	 * 
	 * @param serviceIdParts 服务在M准备时已经解析的信息
	 * @param namespace 服务所在命名空间
	 * @param env 当前请求环境变量
	 */
	void calculate(ServiceIdParts serviceIdParts, String namespace, Map<String, Object> env);
}
