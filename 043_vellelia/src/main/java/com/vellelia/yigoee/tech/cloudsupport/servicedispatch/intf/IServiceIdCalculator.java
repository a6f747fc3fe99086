/*
 * Contract for correcting the object part of a service id from the request's argument map. The
 * constants name the argument keys that implementations can look up.
 */
package com.vellelia.yigoee.tech.cloudsupport.servicedispatch.intf;

import com.vellelia.yigoee.tech.cloudsupport.servicedispatch.struct.ServiceIdParts;

import java.util.Map;

/**
 * 服务ID计算器
 *
 */
public interface IServiceIdCalculator {
	/**
	 * DefaultServiceIdCalculator uses the same literal strings for the form, metaForm, item and
	 * dataObject keys instead of these constants.
	 */
	String ARGUMENT_NAME_SERVICE = "service";
	String ARGUMENT_NAME_CMD = "cmd";
	String ARGUMENT_NAME_ITEM_KEY = "itemKey";
	String ARGUMENT_NAME_FORM_KEY = "formKey";
	String ARGUMENT_NAME_METAFORM_KEY = "metaFormKey";
	String ARGUMENT_NAME_DATAOBJECT_KEY = "dataObjectKey";
	String ARGUMENT_NAME_EXT_SVR_NAME = "extSvrName";
	
	/**根据服务参数来修正 object
	 * @param parts
	 * @param originalServiceId
	 * @param args
	 */
	void calculate(ServiceIdParts parts, String originalServiceId, Map<String, Object> args);
}
