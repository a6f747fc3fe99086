/*
 * Handles one incoming request body, parsing it into a fresh wrapper from the factory. The wrapper
 * passes through the given auth handler, is run locally, and the outcome is packed into a
 * CloudServiceResult. Any thrown error becomes an exception result rather than escaping. During
 * the call the raw body is readable from getYigoServiceRequestData, and it is cleared afterwards.
 */
package com.vellelia.distro.tech.cloudsupport.dispatch.service.service;

import com.vellelia.distro.tech.cloudsupport.dispatch.service.intf.ILocalAuthHandler;
import com.vellelia.distro.tech.cloudsupport.dispatch.service.intf.ILocalDispatchWrapper;
import com.vellelia.distro.tech.cloudsupport.dispatch.service.intf.IServiceRequestWrapper;
import com.vellelia.distro.tech.cloudsupport.dispatch.service.intf.IServiceRequestWrapperFactory;
import com.vellelia.distro.tech.cloudsupport.dispatch.service.struc.CloudServiceResult;
import com.vellelia.distro.tech.cloudsupport.dispatch.service.util.CloudServiceResultHelper;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class CloudDispatchReplyService {
  private static final Logger log = LoggerFactory.getLogger(CloudDispatchReplyService.class);
  @Autowired
  private ILocalDispatchWrapper localDispatchWrapper;
  @Autowired
  private IServiceRequestWrapperFactory<?> serviceRequestWrapperFactory;

  // 当前线程的请求数据
  private static final ThreadLocal<String> REQUEST_DATA_HOLDER = new ThreadLocal<>();

  /**
   * Returns null when called outside a running doReply on this thread.
   */
  public static final String getYigoServiceRequestData() {
    return REQUEST_DATA_HOLDER.get();
  }

  public CloudServiceResult doReply(String reqData, ILocalAuthHandler authHandler) {
    try {
      // Set before parsing, so the body is readable even if later steps fail.
      REQUEST_DATA_HOLDER.set(reqData);
      IServiceRequestWrapper<?> serviceRequestWrapper = serviceRequestWrapperFactory.getServiceRequestWrapper();
      // Malformed JSON throws a JSONException, which the catch below turns into an exception
      // result.
      serviceRequestWrapper.formJSON(new JSONObject(reqData));
      // Reassigned because the handler's returned wrapper is the one processed, and it may differ
      // from the input.
      serviceRequestWrapper = authHandler.process(serviceRequestWrapper);
      Object result = this.localDispatchWrapper.processService(serviceRequestWrapper);
      return CloudServiceResultHelper.buildData(result);
    } catch (Throwable e) {
      log.error("Reply [" + reqData + "] error", e);
      return CloudServiceResultHelper.buildExceptionData(e);
    } finally {
      REQUEST_DATA_HOLDER.remove();
    }
  }

}
