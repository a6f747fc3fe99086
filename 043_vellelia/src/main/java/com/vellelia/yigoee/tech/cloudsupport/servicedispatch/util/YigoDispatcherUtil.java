/*
 * Registers a service dispatcher provider that, for each service call, either builds a dispatcher
 * from a Spring bean or returns null, which the log messages describe as a local call. The
 * pattern-to-bean map is computed once at installation and captured by the provider. On each call,
 * every IServiceIdCalculator bean may first rewrite the id parts, and the rewritten id is then
 * matched against the patterns in map order.
 */
package com.vellelia.yigoee.tech.cloudsupport.servicedispatch.util;

import com.vellelia.distro.tech.yigocompatibility.IServiceDispatcherProvider;
import com.vellelia.distro.tech.yigocompatibility.ServiceDispatchFacade;
import com.vellelia.distro.tech.yigocompatibility.shadow.com.vellelia.yigo.mid.server.dispatcher.IServiceDispatcherShadow;
import com.vellelia.yigoee.tech.cloudsupport.servicedispatch.cfg.ServiceDispatcherSetting;
import com.vellelia.yigoee.tech.cloudsupport.servicedispatch.intf.ICloudServiceDispatcherProvider;
import com.vellelia.yigoee.tech.cloudsupport.servicedispatch.intf.IServiceIdCalculator;
import com.vellelia.yigoee.tech.cloudsupport.servicedispatch.struct.ServiceIdParts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jodd.util.Wildcard;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class YigoDispatcherUtil {

	private static final Logger log = LoggerFactory.getLogger(YigoDispatcherUtil.class);

	@SuppressWarnings("all")
	public static void installServiceDispatcher(final ApplicationContext applicationContext, final ServiceDispatcherSetting settings) {
		try {
			// Building the map here means a duplicate-pattern conflict makes installation fail,
			// rather than the first call.
			final Map<String, String> patternBeanMap = calcPatternBeanMap(settings);
			/**
			 * 使用 yigoCompatibilityProvider 来配置 ServiceDispatcherProvider
			 */
			ServiceDispatchFacade.installServiceDispatcherProvider(new IServiceDispatcherProvider() {
				@Override
				public IServiceDispatcherShadow build(String serviceId, Map<String, Object> arguments) {
					if (StringUtils.isEmpty(serviceId)) {
						log.warn("<Yigo 服务分发> ServiceID 为空 - 将执行本地调用 .");
						return null;
					}

					// With no rules configured, every id runs locally, so the unmatched-id error
					// in findDispatcher is not reached.
					if (patternBeanMap.size() <= 0) {
						log.warn("<Yigo 服务分发> 沒有配置分发规则 - ServiceID {} 将执行本地调用 .", serviceId);
						return null;
					}

					ServiceIdParts parts = ServiceIdParts.build(serviceId);
					// 修正一下 serviceId
					patchServiceId(applicationContext, parts, serviceId, arguments);
					// 获取 dispatcher
					ICloudServiceDispatcherProvider provider = findDispatcher(applicationContext, patternBeanMap, parts);
					// 执行构造方法
					if (null != provider) {
						log.debug("IServiceDispatcher for '{}' found: {} .", serviceId, provider);
						return provider.build(parts);
					} else {
						return null;
					}
				}
			});
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
			// Only errors during installation are logged and rethrown here; errors inside build
			// happen later, at call time, outside this try.
			ExceptionUtils.rethrow(e);
		}
	}

	// 计算分发规则
	public static Map<String, String> calcPatternBeanMap(ServiceDispatcherSetting settings) {
		// LinkedHashMap keeps insertion order, which findDispatcher relies on, since the first
		// matching pattern wins.
		Map<String, String> pb = new LinkedHashMap<>();

		List<ServiceDispatcherSetting.Rule> rules = settings.getRules();
		if (null == rules) {
			rules = new ArrayList<>();
		}

		List<ServiceDispatcherSetting.ServiceGroup> groups = settings.getServiceGroups();
		if (null == groups) {
			groups = new ArrayList<>();
		}

		// Entries are added in rule order, then group order, then each group's pattern order, and
		// a rule whose group name matches no group adds nothing.
		for (ServiceDispatcherSetting.Rule rule : rules) {
			String groupName = rule.getServiceGroup();
			for (ServiceDispatcherSetting.ServiceGroup group : groups) {
				// 找到相等的 - 规则中的分组名称 == 组配置的名称
				if (StringUtils.equals(groupName, group.getName())) {
					List<String> patterns = group.getPatterns();
					for (String pattern : patterns) {
						String targetBean = rule.getDispatcherName();
						if (pb.containsKey(pattern)) {
							String origBean = pb.get(pattern);
							if (!StringUtils.equals(origBean, targetBean)) {
								final String errMsg = "ServiceID 通配字符串 '" + pattern + "' 定义的 Dispatcher 重复('" + origBean + "' 和 '" + targetBean + "')";
								log.error(errMsg);
								throw new RuntimeException(errMsg);
							}
						}
						// Putting an existing key again keeps its first position in the map.
						pb.put(pattern, targetBean);
					}
				}
			}
		}

		return pb;
	}

	public static void patchServiceId(ApplicationContext applicationContext,
			ServiceIdParts parts,
			String origServiceId,
			Map<String, Object> args) {
		// Every IServiceIdCalculator bean in the context runs, in the order the returned map
		// yields them.
		Map<String, IServiceIdCalculator> beans = applicationContext.getBeansOfType(IServiceIdCalculator.class);
		if (null == beans) {
			// 没有专门修正serviceId的beans
			return;
		}
		Collection<IServiceIdCalculator> calculators = beans.values();
		for (IServiceIdCalculator calc : calculators) {
			calc.calculate(parts, origServiceId, args);
		}
		// 修正前后不同时记录日志
		String serviceId = parts.toServiceId();
		if (!StringUtils.equals(origServiceId, serviceId)) {
			log.debug("<Yigo 服务分发> ServiceID 修正: '{}' ==> '{}' .", origServiceId, serviceId);
		}
	}

	// 寻找dispatcher
	private static ICloudServiceDispatcherProvider findDispatcher(ApplicationContext applicationContext,
			Map<String, String> patternBeanMap,
			ServiceIdParts parts) {
		String serviceId = parts.toServiceId();
		for (Map.Entry<String, String> patternBeanPair : patternBeanMap.entrySet()) {
			String pattern = patternBeanPair.getKey();
			// Exact equality is tried first, and otherwise jodd's path wildcard match decides.
			if (StringUtils.equals(pattern, serviceId) || Wildcard.matchPath(serviceId, pattern)) {
				String beanName = patternBeanPair.getValue();
				log.debug("<Yigo 服务分发> ServiceID 通配符 匹配: '{}'~='{}' .", serviceId, pattern);
				if (StringUtils.isBlank(beanName)) {
					log.debug("<Yigo 服务分发> ServiceID '{}' 指定的 Dispatcher 为空('{}') - 强制执行本地调用 .", serviceId, beanName);
					return null; // 强制 - 空串/null/空格 都强制 - 不走分发, 本地执行
				} else {
					log.debug("<Yigo 服务分发> ServiceID '{}' 指定的 Dispatcher 为 '{}' .", serviceId, beanName);
					// getBean fails if the named bean is missing or is not an
					// ICloudServiceDispatcherProvider.
					return applicationContext.getBean(beanName, ICloudServiceDispatcherProvider.class);
				}
			}
		}

		// 不应该执行到这里, 不应该找不到合适的规则
		log.error("<Yigo 服务分发> ServiceID '{}' 找不到合适的分发规则.", serviceId);
		// An id that matches no pattern fails the call with this exception instead of running
		// locally.
		throw new UnsupportedOperationException("ServiceID '" + serviceId + "' 找不到合适的分发规则");
	}

}
