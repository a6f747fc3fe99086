package com.vellelia.distro.tech.cloudsupport.dispatch.service.intf;

/**
 * Takes a request wrapper and returns the wrapper to use afterwards.
 */
public interface ILocalAuthHandler<T> {
  /**
   * 认证规则处理接口
   * 
   * @param pojoDispatchItem 认证请求包装器
   */
  public IServiceRequestWrapper<T> process(IServiceRequestWrapper<T> pojoDispatchItem);
}
