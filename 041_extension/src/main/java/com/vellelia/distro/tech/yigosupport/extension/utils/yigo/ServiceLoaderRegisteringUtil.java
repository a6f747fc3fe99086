/*
 * Registers extensions found through java.util.ServiceLoader with the running platform, all in one
 * pass driven by invoke. Four kinds are registered: a mid-layer function provider, extension
 * services added to the meta factory's enhance metadata, attachment providers added to the
 * attachment settings, and service filter providers installed as the filter matcher. The metadata
 * steps change the IMetaFactory taken from the context, creating a missing container first. The
 * filter step replaces the matcher on the instance returned by ServiceFilterFactory.getInstance().
 * Any IExtServiceFilter implementation that is found stops filter registration with an exception.
 */
package com.vellelia.distro.tech.yigosupport.extension.utils.yigo;

import com.vellelia.distro.tech.commons.basis.dependency.DependencySortCore;
import com.vellelia.distro.tech.yigosupport.extension.ServiceLoaderMidFunctionProvider;
import com.vellelia.distro.tech.yigosupport.extension.base.IAttachmentProviderWrapper;
import com.vellelia.distro.tech.yigosupport.extension.base.IExtServiceWrapper;
import com.vellelia.distro.tech.yigosupport.extension.intf.IExtServiceFilter;
import com.vellelia.distro.tech.yigosupport.extension.intf.IExtServiceFilterProvider;
import com.vellelia.distro.tech.yigosupport.extension.intf.IExtServiceWrapperService;
import com.vellelia.yes.mid.service.filter.IFilterMatcher;
import com.vellelia.yes.mid.service.filter.ServiceFilterFactory;
import com.vellelia.yigo.meta.enhance.MetaEnhance;
import com.vellelia.yigo.meta.enhance.MetaExtService;
import com.vellelia.yigo.meta.enhance.MetaService;
import com.vellelia.yigo.meta.factory.DefaultMetaFactory;
import com.vellelia.yigo.meta.factory.IMetaFactory;
import com.vellelia.yigo.meta.setting.MetaAttachmentProvider;
import com.vellelia.yigo.meta.setting.MetaAttachmentService;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IServiceFilter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceLoaderRegisteringUtil {

	private final static Logger log = LoggerFactory.getLogger(ServiceLoaderRegisteringUtil.class);

	/**
	 * Function registration does not need the context, so it runs first. The filter step runs
	 * last, so if the deprecated-interface check throws, the metadata changes have already been
	 * applied.
	 */
	public static void invoke(DefaultContext ctx) throws Throwable {
		registerExtMidFunction();
		IMetaFactory mf = ctx.getVE().getMetaFactory();
		registerMetaExtService(mf);
		registerMetaExtAttachmentProvider(mf);
		registerExtServiceFilter();
	}

	/**
	 * If the settings have no attachment service, one is created and stored so providers have a
	 * container. Each wrapper becomes a provider whose driver is the wrapper's class name and
	 * whose key is its short name. If several wrappers report isDefault, the last one iterated
	 * becomes the default because each call overwrites the previous one.
	 */
	private static void registerMetaExtAttachmentProvider(IMetaFactory mf) {
		MetaAttachmentService attachmentService = mf.getSetting().getAttachmentService();
		if (null == attachmentService) {
			attachmentService = new MetaAttachmentService();
			mf.getSetting().setAttachmentService(attachmentService);
		}
		ServiceLoader<IAttachmentProviderWrapper> attachmentProviders = ServiceLoader
				.load(IAttachmentProviderWrapper.class);
		for (IAttachmentProviderWrapper attachmentProvider : attachmentProviders) {
			MetaAttachmentProvider metaAttachmentProvider = new MetaAttachmentProvider();
			metaAttachmentProvider.setDriver(attachmentProvider.getClass().getName());
			metaAttachmentProvider.setKey(attachmentProvider.getShortName());
			attachmentService.add(metaAttachmentProvider);
			if (attachmentProvider.isDefault()) {
				attachmentService.setDefaultProvider(attachmentProvider.getShortName());
			}
		}
	}

	/**
	 * Registration goes through reflection with two paths. It first tries an instance of
	 * MidFunctionUtil. Only if that class is absent does it fall back to the static getMidInstance
	 * of MidFunctionImplMap. Any other reflective failure, or a missing fallback class, propagates
	 * to invoke.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void registerExtMidFunction() throws Throwable {
		ServiceLoaderMidFunctionProvider serviceLoaderMidFunctionProvider = new ServiceLoaderMidFunctionProvider();
		log.info("动态注册中间层公式: {} ...", serviceLoaderMidFunctionProvider);
		try {
			Class inst1 = Class.forName("com.vellelia.yigo.mid.parser.util.MidFunctionUtil");
			MethodUtils.invokeMethod(inst1.newInstance(), "regFunctionProvider",
					new Object[] { serviceLoaderMidFunctionProvider });
		} catch (ClassNotFoundException e) {
			Class inst2 = Class.forName("com.vellelia.yes.mid.parser.MidFunctionImplMap");
			Object inst = MethodUtils.invokeStaticMethod(inst2, "getMidInstance", new Object[] {});
			MethodUtils.invokeMethod(inst, "regFunctionProvider",
					new Object[] { serviceLoaderMidFunctionProvider });
		}
	}

	private static void registerMetaExtService(IMetaFactory mf) throws Throwable {
		// When no enhance exists, a new MetaEnhance is written into the private solutionEnhance
		// field of DefaultMetaFactory. Field.set throws IllegalArgumentException if mf is not a
		// DefaultMetaFactory.
		MetaEnhance enhance = mf.getEnhance(null);
		if (null == enhance) {
			// No solution enhance yet: create one and inject it by reflection
			enhance = new MetaEnhance();
			Field solutionEnhanceField = DefaultMetaFactory.class.getDeclaredField("solutionEnhance");
			solutionEnhanceField.setAccessible(true);
			solutionEnhanceField.set(mf, enhance);
		}
		// MetaService扩展
		MetaExtService mesCollection = enhance.getMetaExtService();
		ServiceLoader<IExtServiceWrapperService> services = ServiceLoader.load(IExtServiceWrapperService.class);
		for (IExtServiceWrapperService s : services) {
			log.info("动态注册中间层服务: {} ...", s.getClass().getName());
			String info = "Loading IExtServiceWrapperService '" + s.getClass().getName() + "'";
			// Looking up the code-source location can throw, for example when getCodeSource
			// returns null. The catch then logs the message without the path.
			try {
				log.info(info + " (" + s.getClass().getProtectionDomain().getCodeSource().getLocation().getPath()
						+ ") ...");
			} catch (Exception ex) {
				log.info(info + " ...");
			}
			String prefix = s.getServicePrefix();
			Class<? extends IExtServiceWrapper>[] wrappers = s.getWrappers();
			List<String> logs = new ArrayList<String>();
			for (Class<? extends IExtServiceWrapper> w : wrappers) {
				// Each wrapper is built with its no-arg constructor. A failure is only recorded in
				// the log list and does not stop the remaining wrappers.
				try {
					IExtServiceWrapper esw = w.newInstance();
					// The service name joins the prefix and the wrapper name with an underscore,
					// so prefix "HR" and name "Query" give "HR_Query".
					String serviceName = prefix + "_" + esw.getName();
					String serviceImpl = esw.getImpl();
					String serviceDescr = esw.getDescription();
					String log = serviceName + ": " + serviceImpl;
					// The description is added to the log line only when it differs from the impl,
					// ignoring case.
					if (null != serviceDescr && !serviceDescr.equalsIgnoreCase(serviceImpl)) {
						log += "; " + serviceDescr;
					}
					logs.add(log);
					MetaService ms = new MetaService();
					ms.setName(serviceName);
					ms.setImpl(serviceImpl);
					ms.setDescription(serviceDescr);
					mesCollection.add(ms);
				} catch (Throwable ex) {
					String log = w.getName() + " 加载错误: " + ex.getMessage();
					logs.add(log);
				}
			}
			// One summary line is written per service provider, listing each wrapper's result or
			// load error.
			log.info("动态注册中间层服务: {} 完成:\n\t{}", s.getClass().getName(), StringUtils.join(logs, "\n\t"));
		}
	}

	private static void registerExtServiceFilter() {
		checkIExtServiceFilterExist();
		List<IExtServiceFilterProvider> providers = new ArrayList<IExtServiceFilterProvider>();
		ServiceLoader<IExtServiceFilterProvider> svcFilterProviderLoader = ServiceLoader
				.load(IExtServiceFilterProvider.class);
		for (IExtServiceFilterProvider provider : svcFilterProviderLoader) {
			log.info("Loading IExtServiceFilterProvider {} ...", provider.getClass().getName());
			providers.add(provider);
		}
		// The order produced by DependencySortCore.sort is the order in which filters are returned
		// on every lookup.
		final List<IExtServiceFilterProvider> finalProviders = DependencySortCore.sort(providers);
		// The matcher ignores serviceId and args and calls getFilter on every provider at every
		// lookup. Each service call therefore gets the filters of all providers, in sorted order.
		ServiceFilterFactory.getInstance().setMatcher(new IFilterMatcher() {
			@Override
			public List<IServiceFilter> find(String serviceId, Map<String, Object> args) {
				List<IServiceFilter> filters = new ArrayList<IServiceFilter>();
				for (IExtServiceFilterProvider provider : finalProviders) {
					filters.add(provider.getFilter());
				}
				return filters;
			}
		});
	}

	/**
	 * Registration fails fast with a RuntimeException listing the classes when any implementation
	 * of the old interface is still on the class path.
	 */
	private static void checkIExtServiceFilterExist() {
		List<IExtServiceFilter> result = new ArrayList<IExtServiceFilter>();
		ServiceLoader<IExtServiceFilter> extServiceFilterLoader = ServiceLoader.load(IExtServiceFilter.class);
		for (IExtServiceFilter isf : extServiceFilterLoader) {
			result.add(isf);
		}
		if (result.size() > 0) {
			throw new RuntimeException(IExtServiceFilter.class.getName() + " 接口已不再支持, 涉及到的类有:"
					+ result.toString() + ",请使用 " + IExtServiceFilterProvider.class.getName() + " 替代");
		}
	}
}
