package com.vellelia.distro.tech.cloudsupport.dispatch.service.intf;

import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.struct.ServiceIdParts;

import java.util.Map;

import org.springframework.context.ApplicationContext;

/**
 * Chooses the dispatcher provider for a service id, and hasRules tells whether any pattern is
 * configured. ServiceRuleImpl returns null for a blank bean name or no match.
 */
public interface IServiceRule {

  public Boolean hasRules();

  public IServiceDispatcherProvider<?> getDispatcherProvider(ApplicationContext applicationContext, ServiceIdParts parts, String serviceId,
      Map<String, Object> args);

}
