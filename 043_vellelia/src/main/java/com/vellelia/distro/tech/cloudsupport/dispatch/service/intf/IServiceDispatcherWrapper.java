package com.vellelia.distro.tech.cloudsupport.dispatch.service.intf;

import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.struct.ServiceIdParts;

/**
 * Produces a value of type T from the parts of a service id.
 */
public interface IServiceDispatcherWrapper<T> {
  /**
   * 包装的泛型. 结合本地 ServiceRequestWrapper 使用
   */
  public T wrap(ServiceIdParts serviceIdParts);
}
