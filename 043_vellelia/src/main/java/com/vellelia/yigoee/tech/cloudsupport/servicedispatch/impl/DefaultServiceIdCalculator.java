/*
 * Fills a blank object part of the service id from the first resource key found in the request
 * arguments.
 */
package com.vellelia.yigoee.tech.cloudsupport.servicedispatch.impl;

import com.vellelia.yigoee.tech.cloudsupport.servicedispatch.intf.IServiceIdCalculator;
import com.vellelia.yigoee.tech.cloudsupport.servicedispatch.struct.ServiceIdParts;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 默认的服务 object 计算逻辑：如果没有指定，则从表单等资源的 Key 来充当
 */
public class DefaultServiceIdCalculator implements IServiceIdCalculator {

	@Override
	public void calculate(ServiceIdParts parts, String originalServiceId, Map<String, Object> args) {
		if(StringUtils.isBlank(parts.getObject())) {
			// Order sets precedence; for example, with metaFormKey "A" and itemKey "B" present,
			// object becomes "A". If no key is found, object stays blank, and a non-String value
			// throws ClassCastException.
			if(args.containsKey("formKey"))
				parts.setObject((String) args.get("formKey"));
			else if(args.containsKey("metaFormKey"))
				parts.setObject((String) args.get("metaFormKey"));
			else if(args.containsKey("itemKey"))
				parts.setObject((String) args.get("itemKey"));
			else if(args.containsKey("dataObjectKey"))
				parts.setObject((String) args.get("dataObjectKey"));
		}
	}

}
