/*
 * Fills the object part of a service id from the call arguments when it is blank, leaving an
 * existing value untouched.
 */
package com.vellelia.distro.tech.yigosupport.extension.impl;

import com.vellelia.distro.tech.yigosupport.extension.intf.IServiceIdCalculator;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.struct.ServiceIdParts;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DefaultServiceIdCalculator implements IServiceIdCalculator {
    @Override
    public void calculate(ServiceIdParts parts, String originalServiceId, Map<String, Object> args) {
        if (StringUtils.isBlank(parts.getObject())) {
            // Keys are checked in a fixed priority and only the first present one is used: with
            // itemKey "A" and dataObjectKey "B", object becomes "A". A key present with a null
            // value sets null, and a non-String value throws ClassCastException.
            if (args.containsKey("formKey")) {
                parts.setObject((String) args.get("formKey"));
            } else if (args.containsKey("metaFormKey")) {
                parts.setObject((String) args.get("metaFormKey"));
            } else if (args.containsKey("itemKey")) {
                parts.setObject((String) args.get("itemKey"));
            } else if (args.containsKey("dataObjectKey")) {
                parts.setObject((String) args.get("dataObjectKey"));
            }
        }
    }
}
