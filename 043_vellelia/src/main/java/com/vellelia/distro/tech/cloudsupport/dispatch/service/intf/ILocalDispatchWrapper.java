package com.vellelia.distro.tech.cloudsupport.dispatch.service.intf;

/**
 * Runs a wrapped service request locally and returns its raw result, letting any Throwable
 * propagate.
 */
public interface ILocalDispatchWrapper<T> {
  /**
   * 本地调用处理器接口
   * 
   * @param pojoDispatchItem 服务请求包装器
   */
  public Object processService(IServiceRequestWrapper<T> pojoDispatchItem) throws Throwable;
}
