/*
 * Declares the data-log beans that the configuration scan picks up: a preparer, a log service that
 * uses Influx when it is enabled and a basic one otherwise, and raw configers that register two
 * classpath solutions. A startup initiator then hooks the "save" and "delete" pre-processing into
 * the mid-tier flow. It also installs a matcher that attaches the data-log service filter to
 * service commands.
 */
package com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.spring.factory;

import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.spring.ErpDataLogInitializeConfiguration;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.ErpDataLogPreparer;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.config.DataLogInfluxConfig;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.filter.ErpDataLogServiceFilter;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.intf.IErpDataLogPreparer;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.process.ErpPreDataLogProcessFactory;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.service.ErpDataLogService;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.service.impl.BasicErpDataLogService;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.service.impl.InfluxErpDataLogService;
import com.vellelia.distro.tech.bootsupport.starter.api.YigoAdditionalInitiator;
import com.vellelia.distro.tech.bootsupport.starter.api.YigoRawConfiger;
import com.vellelia.distro.tech.bootsupport.starter.api.ctx.ConfigerContext;
import com.vellelia.distro.tech.bootsupport.starter.deployment.SpringResourceMultiSolutionMetaResolverFactory;
import com.vellelia.yes.mid.service.MidProcessFlowHandler;
import com.vellelia.yes.mid.service.filter.IFilterMatcher;
import com.vellelia.yes.mid.service.filter.ServiceFilterFactory;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IServiceFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
public class ErpDataLogBeanFactory {

  @Bean
  public IErpDataLogPreparer getErpDataLogPrepare() {
    return new ErpDataLogPreparer();
  }

  /**
   * Exists only when ".cfg.influx.enable" is "true". The fields are bound from the ".cfg.influx"
   * properties and passed to the Influx service below.
   */
  @Bean
  @ConditionalOnProperty(name = ErpDataLogInitializeConfiguration.YML_PREFIX + ".cfg.influx.enable", havingValue = "true")
  @ConfigurationProperties(ErpDataLogInitializeConfiguration.YML_PREFIX + ".cfg.influx")
  public DataLogInfluxConfig getErpDataLogInfluxConfig() {
    return new DataLogInfluxConfig();
  }

  /**
   * Uses the same switch as the config bean, so the DataLogInfluxConfig parameter can always be
   * resolved whenever this method runs.
   */
  @Bean
  @ConditionalOnProperty(name = ErpDataLogInitializeConfiguration.YML_PREFIX + ".cfg.influx.enable", havingValue = "true")
  @Order(0)
  public ErpDataLogService getErpInfluxDataLogService(DataLogInfluxConfig influxConfig) {
    return new InfluxErpDataLogService(influxConfig);
  }

  /**
   * Registered only when no other ErpDataLogService bean is present. With Influx switched off,
   * this basic service is the one injected into the configuration.
   */
  @Bean
  @ConditionalOnMissingBean
  public ErpDataLogService getErpBasicDataLogService() {
    return new BasicErpDataLogService();
  }

  /**
   * Adds the "sln-erp-data-log" solution from the classpath folder. Because of matchIfMissing,
   * this happens unless ".cfg.use-default-solution" is set to something other than "true".
   */
  @Bean
  @ConditionalOnProperty(name = ErpDataLogInitializeConfiguration.YML_PREFIX + ".cfg.use-default-solution", havingValue = "true", matchIfMissing = true)
  public YigoRawConfiger appendErpDataLogSolution() {
    return new YigoRawConfiger() {
      @Override
      public void prepare(ConfigerContext context) {
        context.addSolution("sln-erp-data-log",
          SpringResourceMultiSolutionMetaResolverFactory.class,
          SpringResourceMultiSolutionMetaResolverFactory.buildParas("classpath:/yigo-basis-data-log-solution"));
      }
    };
  }

  /**
   * Has no condition, so the data-object solution is added whenever data logging is enabled at
   * all.
   */
  @Bean
  public YigoRawConfiger appendErpDataLogDataObjectSolution() {
    return new YigoRawConfiger() {
      @Override
      public void prepare(ConfigerContext context) {
        context.addSolution("sln-erp-data-log-dataobject",
          SpringResourceMultiSolutionMetaResolverFactory.class,
          SpringResourceMultiSolutionMetaResolverFactory.buildParas("classpath:/yigo-basis-data-log-dataobject-solution"));
      }
    };
  }

  @Bean
  public YigoAdditionalInitiator registerErpSaveDataServiceListener() {
    return new YigoAdditionalInitiator() {
      @Override
      public void init(DefaultContext context) {
        // Registers factories for the "Pre" stage of SaveData and DeleteData, giving each the
        // operation name "save" or "delete" respectively.
        MidProcessFlowHandler.addProcessFactory("SaveData", "Pre", new ErpPreDataLogProcessFactory("save"));
        MidProcessFlowHandler.addProcessFactory("DeleteData", "Pre", new ErpPreDataLogProcessFactory("delete"));
        // Installs a matcher on the shared ServiceFilterFactory singleton, so the change applies
        // process-wide and not just to this context.
        ServiceFilterFactory.getInstance().setMatcher(new IFilterMatcher() {

          // Ignores cmd and args, so every command gets a new list holding one new
          // ErpDataLogServiceFilter; no command is ever excluded.
          public List<IServiceFilter> find(String cmd, Map<String, Object> args) {
            List<IServiceFilter> result = new ArrayList<IServiceFilter>();
            result.add(new ErpDataLogServiceFilter());
            return result;
          }
        });
      }
    };
  }
}
