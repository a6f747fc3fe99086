/*
 * Picks a dispatcher provider bean for a service id by matching it against patterns built from the
 * settings. The pattern-to-bean map is computed once in init, after construction.
 * getDispatcherProvider rebuilds the id from parts and walks the map, and the first entry that
 * matches wins. When several patterns match, which one wins follows the map's iteration order.
 */
package com.vellelia.distro.tech.cloudsupport.dispatch.service.impl;

import com.vellelia.distro.tech.cloudsupport.dispatch.service.cfg.ServiceDispatcherSetting;
import com.vellelia.distro.tech.cloudsupport.dispatch.service.intf.IServiceDispatcherProvider;
import com.vellelia.distro.tech.cloudsupport.dispatch.service.intf.IServiceRule;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.struct.ServiceIdParts;
import com.vellelia.distro.tech.cloudsupport.dispatch.service.util.YigoDispatcherUtil;

import java.util.Map;

import javax.annotation.PostConstruct;

import jodd.util.Wildcard;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class ServiceRuleImpl implements IServiceRule {

  private static final Logger log = LoggerFactory.getLogger(YigoDispatcherUtil.class);

  private ServiceDispatcherSetting settings;
  /**
   * Null until init runs; hasRules is false while it is null or empty.
   */
  private Map<String, String> patternBeanMap;

  public ServiceRuleImpl(ServiceDispatcherSetting settings) {
    this.settings = settings;
  }

  @PostConstruct
  public void init() {
    this.patternBeanMap = YigoDispatcherUtil.calcPatternBeanMap(settings);
  }

  @Override
  public Boolean hasRules() {
    return (this.patternBeanMap != null && this.patternBeanMap.size() > 0);
  }

  @Override
  public IServiceDispatcherProvider<?> getDispatcherProvider(ApplicationContext applicationContext,
      ServiceIdParts parts, String serviceId, Map<String, Object> args) {
    // 按修正后的 ServiceID 匹配（与远程调用的 URL 一致）
    serviceId = parts.toServiceId();
    // Requires init to have run, since the map is iterated directly.
    for (Map.Entry<String, String> patternBeanPair : patternBeanMap.entrySet()) {
      String pattern = patternBeanPair.getKey();
      // An exact string match is tried first, so a literal pattern always hits. Otherwise jodd's
      // Wildcard.matchPath tests serviceId as a path against the pattern.
      if (StringUtils.equals(pattern, serviceId) || Wildcard.matchPath(serviceId, pattern)) {
        String beanName = patternBeanPair.getValue();
        log.debug("<Yigo 服务分发> ServiceID 通配符 匹配: '{}'~='{}' .", serviceId, pattern);
        // A blank bean name returns null, the same value as no match, so callers cannot tell the
        // two apart. Only the log line differs.
        if (StringUtils.isBlank(beanName)) {
          log.debug("<Yigo 服务分发> ServiceID '{}' 指定的 Dispatcher 为空('{}') - 强制执行本地调用 .", serviceId, beanName);
          return null;
        } else {
          log.debug("<Yigo 服务分发> ServiceID '{}' 指定的 Dispatcher 为 '{}' .", serviceId, beanName);
          // getBean throws if no bean has this name or the bean is not an
          // IServiceDispatcherProvider.
          return applicationContext.getBean(beanName, IServiceDispatcherProvider.class);
        }
      }
    }
    log.error("<Yigo 服务分发> ServiceID '{}' 找不到合适的分发规则.", serviceId);
    return null;

  }

}
