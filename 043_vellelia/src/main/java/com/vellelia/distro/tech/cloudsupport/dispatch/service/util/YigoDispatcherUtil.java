/*
 * Helpers for service dispatch. calcPatternBeanMap flattens configured rules and service groups
 * into a map from ServiceID pattern to dispatcher bean name. patchServiceId lets every
 * IServiceIdCalculator bean in the Spring context rewrite the parts of a ServiceID in place.
 */
package com.vellelia.distro.tech.cloudsupport.dispatch.service.util;

import com.vellelia.distro.tech.cloudsupport.dispatch.service.cfg.ServiceDispatcherSetting;
import com.vellelia.distro.tech.cloudsupport.dispatch.service.intf.IServiceIdCalculator;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.struct.ServiceIdParts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class YigoDispatcherUtil {

	private static final Logger log = LoggerFactory.getLogger(YigoDispatcherUtil.class);

	/**
	 * 根据配置信息初始化 patternBeanMap（ServiceID通配规则字符串和算子Bean对应关系）。
	 * 
	 * @param settings
	 */
	public static Map<String, String> calcPatternBeanMap(ServiceDispatcherSetting settings) {
		// LinkedHashMap keeps patterns in the order rules, and then their groups' patterns, are
		// visited.
		Map<String, String> pb = new LinkedHashMap<String, String>();

		//Rule 列表
		List<ServiceDispatcherSetting.Rule> rules = settings.getRules();
		// Missing rules or groups are treated as empty, giving an empty map.
		if (null == rules) {
			rules = new ArrayList<ServiceDispatcherSetting.Rule>();
		}

		//ServiceGroup 列表
		List<ServiceDispatcherSetting.ServiceGroup> groups = settings.getServiceGroups();
		if (null == groups) {
			groups = new ArrayList<ServiceDispatcherSetting.ServiceGroup>();
		}

		//遍历规则
		for (ServiceDispatcherSetting.Rule rule : rules) {
			//规则对应的 ServiceGroup 名字
			String groupName = rule.getServiceGroup();

			//遍历 ServiceGroup
			for (ServiceDispatcherSetting.ServiceGroup group : groups) {
				//ServiceGroup 名字匹配
				if (StringUtils.equals(groupName, group.getName())) {
					//ServiceGroup 下所有的模式列表
					List<String> patterns = group.getPatterns();
					for (String pattern : patterns) {
						String targetBean = rule.getDispatcherName();

						//检查配置冲突（同一 pattern 配置了多个 dispatcher）
						if (pb.containsKey(pattern)) {
							String origBean = pb.get(pattern);

							//冲突不同的 spring bean dispatcher
							if (!StringUtils.equals(origBean, targetBean)) {
								String errMsg = "ServiceID 通配字符串 '" + pattern + "' 定义的 Dispatcher 重复('" + origBean
										+ "' 和 '" + targetBean + "')";
								log.error(errMsg);
								throw new RuntimeException(errMsg);

							}
						}

						pb.put(pattern, targetBean);
					}
				}
			}
		}

		return pb;
	}

	/**
	 * 加载并调用自定义修改 ServiceId 逻辑。
	 * 
	 * @param applicationContext
	 * @param parts
	 * @param origServiceId
	 * @param args
	 */
	public static void patchServiceId(ApplicationContext applicationContext, ServiceIdParts parts,
			String origServiceId, Map<String, Object> args) {
		Map<String, IServiceIdCalculator> beans = applicationContext.getBeansOfType(IServiceIdCalculator.class);
		if (null == beans) {
			return;
		}

		Collection<IServiceIdCalculator> calculators = beans.values();
		// Each calculator edits parts directly; they run in the map's iteration order, and later
		// ones see changes made by earlier ones.
		for (IServiceIdCalculator calc : calculators) {
			calc.calculate(parts, origServiceId, args);
		}

		// The rebuilt ID is only logged when it differs; the caller reads the result from parts.
		String serviceId = parts.toServiceId();
		// ServiceID 有变更
		if (!StringUtils.equals(origServiceId, serviceId)) {
			log.debug("<Yigo 服务分发> ServiceID 修正: '{}' ==> '{}' .", origServiceId, serviceId);
		}

    }
    
}
