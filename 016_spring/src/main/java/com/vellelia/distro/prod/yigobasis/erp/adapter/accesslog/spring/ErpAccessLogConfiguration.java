/*
 * Registers an ERP-specific access log rule as a Spring bean and scans this package for further
 * components, with auto-configuration ordered ahead of AccessLogInitializeConfiguration.
 */
package com.vellelia.distro.prod.yigobasis.erp.adapter.accesslog.spring;

import com.vellelia.distro.prod.components.accesslog.api.intf.IAccessLogRule;
import com.vellelia.distro.prod.components.accesslog.spring.AccessLogInitializeConfiguration;
import com.vellelia.distro.prod.yigobasis.erp.adapter.accesslog.support.ErpAccessLogRule;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@ComponentScan
@Configuration
@AutoConfigureBefore(AccessLogInitializeConfiguration.class)
public class ErpAccessLogConfiguration {

  /**
   * Builds a new ErpAccessLogRule and exposes it to the container under the IAccessLogRule
   * interface type.
   */
  @Bean
  public IAccessLogRule getErpAccessLogRule() {
    return new ErpAccessLogRule();
  }

}
