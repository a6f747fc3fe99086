/*
 * Fills in a missing object part of a service id from the call arguments, changing parts in place.
 * If the object is already non-blank, or none of the four keys is present, parts is left as it
 * was.
 */
package com.vellelia.distro.tech.cloudsupport.dispatch.service.impl;

import com.vellelia.distro.tech.cloudsupport.dispatch.service.intf.IServiceIdCalculator;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.struct.ServiceIdParts;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DefaultServiceIdCalculator implements IServiceIdCalculator {

  @Override
  public void calculate(ServiceIdParts parts, String originalServiceId, Map<String, Object> args) {
    if (StringUtils.isBlank(parts.getObject())) {
      // Keys are tried in a fixed order: formKey, metaFormKey, itemKey, dataObjectKey. With both
      // itemKey "A" and formKey "B" present, the object becomes "B". A non-String value throws
      // ClassCastException, and a key mapped to null sets the object to null.
      if (args.containsKey(ARGUMENT_NAME_FORM_KEY)) {
        parts.setObject((String) args.get(ARGUMENT_NAME_FORM_KEY));
      } else if (args.containsKey(ARGUMENT_NAME_METAFORM_KEY)) {
        parts.setObject((String) args.get(ARGUMENT_NAME_METAFORM_KEY));
      } else if (args.containsKey(ARGUMENT_NAME_ITEM_KEY)) {
        parts.setObject((String) args.get(ARGUMENT_NAME_ITEM_KEY));
      } else if (args.containsKey(ARGUMENT_NAME_DATAOBJECT_KEY)) {
        parts.setObject((String) args.get(ARGUMENT_NAME_DATAOBJECT_KEY));
      }
    }
  }

}
