package com.vellelia.distro.tech.cloudsupport.dispatch.service.intf;

/**
 * Supplies the request wrapper that the reply service fills for each request.
 */
public interface IServiceRequestWrapperFactory<T> {

  public IServiceRequestWrapper<T> getServiceRequestWrapper();

}
