package com.vellelia.distro.tech.cloudsupport.dispatch.service.intf;

/**
 * Builds the dispatcher wrapper that a matched service rule points to.
 */
public interface IServiceDispatcherProvider<T> {

  public IServiceDispatcherWrapper<T> build();

}
