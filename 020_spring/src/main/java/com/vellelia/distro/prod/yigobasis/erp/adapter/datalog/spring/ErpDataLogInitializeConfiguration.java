/*
 * Turns on the ERP data-log support only when the ".enable" property under YML_PREFIX is "true".
 * Its component scan covers this package and its subpackages, which brings in the bean factory.
 * Once the beans are injected, it copies them into static proxies so that code outside Spring can
 * reach them.
 */
package com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.spring;

import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.intf.IErpDataLogPreparer;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.proxy.ErpDataLogPreparerProxy;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.proxy.ErpDataLogServiceProxy;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.service.ErpDataLogService;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
@ConditionalOnProperty(name = ErpDataLogInitializeConfiguration.YML_PREFIX + ".enable", havingValue = "true")
public class ErpDataLogInitializeConfiguration {

  /**
   * Root key for every data-log property. The factory builds the ".cfg.influx" and
   * ".cfg.use-default-solution" switches from it.
   */
  public static final String YML_PREFIX = "distro.erp.support.yigo-basis-data-log";

  @Autowired
  private ErpDataLogService erpDataLogService;

  @Autowired
  private IErpDataLogPreparer dataLogPreparer;

  /**
   * Runs after both fields are injected, so the proxies never receive an unset field. If either
   * bean were missing, startup would fail at injection before this point.
   */
  @PostConstruct
  public void init() {
    ErpDataLogPreparerProxy.setInstance(dataLogPreparer);
    ErpDataLogServiceProxy.setInstance(erpDataLogService);
  }
}
