package com.vellelia.distro.tech.cloudsupport.dispatch.service.intf;

import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.struct.ServiceIdParts;

import java.util.Map;

/**
 * Fills in or adjusts service id parts in place, using the original id and the call arguments. The
 * constants name argument keys. DefaultServiceIdCalculator reads the form, metaform, item and
 * dataobject keys, in that order.
 */
public interface IServiceIdCalculator {

  public static final String ARGUMENT_NAME_SERVICE = "service"; // 服务名称
  public static final String ARGUMENT_NAME_CMD = "cmd"; // 服务指令
  public static final String ARGUMENT_NAME_ITEM_KEY = "itemKey";
  public static final String ARGUMENT_NAME_FORM_KEY = "formKey";
  public static final String ARGUMENT_NAME_METAFORM_KEY = "metaFormKey";
  public static final String ARGUMENT_NAME_DATAOBJECT_KEY = "dataObjectKey";

  // 扩展服务器名
  public static final String ARGUMENT_NAME_EXT_SVR_NAME = "extSvrName";

  public void calculate(ServiceIdParts parts, String originalServiceId, Map<String, Object> args);

}
