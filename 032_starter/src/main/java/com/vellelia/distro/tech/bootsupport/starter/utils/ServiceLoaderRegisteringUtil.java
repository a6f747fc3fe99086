/*
 * Discovers extensions on the classpath with java.util.ServiceLoader and registers them with the
 * Yigo middle tier. invoke runs four steps in order: mid-layer formula functions, extension
 * services into the meta factory's enhance data, attachment providers into its settings, and then
 * a service filter matcher. The filter matcher reloads its providers on every lookup rather than
 * once at registration. Any exception raised outside the per-wrapper catch ends invoke and skips
 * the remaining steps.
 */
package com.vellelia.distro.tech.bootsupport.starter.utils;

import com.vellelia.distro.tech.commons.basis.dependency.DependencySortCore;
import com.vellelia.distro.tech.yigosupport.extension.ServiceLoaderMidFunctionProvider;
import com.vellelia.distro.tech.yigosupport.extension.base.IAttachmentProviderWrapper;
import com.vellelia.distro.tech.yigosupport.extension.base.IExtServiceWrapper;
import com.vellelia.distro.tech.yigosupport.extension.intf.IExtServiceFilter;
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
	
	private static final Logger log = LoggerFactory.getLogger(ServiceLoaderRegisteringUtil.class);

	/**
	 * defaultContext must provide a VE whose meta factory receives both meta registrations.
	 */
	public static void invoke(DefaultContext defaultContext) throws Throwable {
		// 注册 中间层公式 
		registerExtMidFunction();
		
		//注册 服务图元、附件服务提供商图元
		IMetaFactory metaFactory = defaultContext.getVE().getMetaFactory();
		ServiceLoaderRegisteringUtil.registerMetaExtService(metaFactory);
		ServiceLoaderRegisteringUtil.registerMetaExtAttachmentProvider(metaFactory);
		ServiceLoaderRegisteringUtil.registerExtServiceFilter();
	
	}
	

	/**
	 * If the settings have no MetaAttachmentService, an empty one is created and attached so that
	 * the discovered providers have a collection to join.
	 */
	private static void registerMetaExtAttachmentProvider(IMetaFactory metaFactory) {
		MetaAttachmentService attachmentService = metaFactory.getSetting().getAttachmentService();
		if( null == attachmentService) {
			attachmentService = new MetaAttachmentService();
			metaFactory.getSetting().setAttachmentService(attachmentService);
		}
		
		ServiceLoader<IAttachmentProviderWrapper> attachmentProviders = ServiceLoader.load(IAttachmentProviderWrapper.class);
		for (IAttachmentProviderWrapper attachmentProvider : attachmentProviders) {
			// Each provider becomes an entry whose key is its short name and whose driver is its
			// class name; for example, short name disk on class a.DiskWrapper gives key disk and
			// driver a.DiskWrapper.
			MetaAttachmentProvider metaAttachmentProvider = new MetaAttachmentProvider();
			metaAttachmentProvider.setDriver(attachmentProvider.getClass().getName());
			metaAttachmentProvider.setKey(attachmentProvider.getShortName());
			attachmentService.add(metaAttachmentProvider);
			
			// setDefaultProvider is called for every provider that reports isDefault, in
			// ServiceLoader order, so with several defaults the result depends on that order.
			if(attachmentProvider.isDefault()) {
				attachmentService.setDefaultProvider(attachmentProvider.getShortName());
			}
		}
		
	}

	private static void registerExtMidFunction() throws Throwable{
		ServiceLoaderMidFunctionProvider serviceLoaderMidFunctionProvider = new ServiceLoaderMidFunctionProvider();
		log.info("动态注册中间层公式: {} ...", serviceLoaderMidFunctionProvider);
		Object midInstance = null;
		// Only ClassNotFoundException switches to the fallback; any other failure from
		// instantiating MidFunctionUtil or from invoking regFunctionProvider propagates out of
		// invoke.
		try {
			Class<?> aClass = Class.forName("com.vellelia.yigo.mid.parser.util.MidFunctionUtil");
			midInstance = aClass.newInstance();
			MethodUtils.invokeMethod(midInstance, "regFunctionProvider", serviceLoaderMidFunctionProvider);
		}catch (ClassNotFoundException e) {
			// 旧版本中没有 MidFunctionUtil，改用 MidFunctionImplMap 注册
			Class<?> aClass = Class.forName("com.vellelia.yes.mid.parser.MidFunctionImplMap");
			midInstance = MethodUtils.invokeStaticMethod(aClass, "getMidInstance");
			MethodUtils.invokeMethod(midInstance, "regFunctionProvider", serviceLoaderMidFunctionProvider);
		}
	}
	
	private static void registerMetaExtService(IMetaFactory metaFactory) throws Throwable{
		// When there is no enhance, a new MetaEnhance is written into DefaultMetaFactory's private
		// solutionEnhance field. metaFactory must therefore be a DefaultMetaFactory, or Field.set
		// throws IllegalArgumentException.
		MetaEnhance enhance = metaFactory.getEnhance(null);
		if(null == enhance) {
			enhance = new MetaEnhance();
			Field solutionEnhanceField = DefaultMetaFactory.class.getDeclaredField("solutionEnhance");
			solutionEnhanceField.setAccessible(true);
			solutionEnhanceField.set(metaFactory, enhance);
		}
		
		MetaExtService mesCollection = enhance.getMetaExtService();
		
		ServiceLoader<IExtServiceWrapperService> services = ServiceLoader.load(IExtServiceWrapperService.class);
		for (IExtServiceWrapperService service : services) {
			log.info("动态注册中间层服务: {} ...", service.getClass().getName());
			
			String info = "Loading IExtServiceWrapperService '" + service.getClass().getName() + "'";
			// The code source or its location can be null; the resulting exception only drops the
			// path from the log message.
			try {
				log.info(info + " (" + service.getClass().getProtectionDomain().getCodeSource().getLocation().getPath() + ") ...");
			}catch (Exception e) {
				log.info(info + " ...");
			}
			
			String prefix = service.getServicePrefix();
			Class<? extends IExtServiceWrapper>[] wrappers = service.getWrappers();
			
			List<String> logs = new ArrayList<String>();
			// Each wrapper class needs an accessible no-arg constructor. Any Throwable from one
			// wrapper is recorded in the summary, and the loop goes on to the next wrapper.
			for (Class<? extends IExtServiceWrapper> wrapperClass : wrappers) {
				try {
					IExtServiceWrapper wrapper = wrapperClass.newInstance();
					// The prefix and the wrapper name are joined with an underscore, so prefix SD
					// and name Query give SD_Query.
					String serviceName = prefix + "_" + wrapper.getName();
					String serviceImpl = wrapper.getImpl();
					String serviceDescr = wrapper.getDescription();
					
					// This local String named log shadows the static logger inside the try and
					// catch blocks; the summary call after the loop uses the logger again.
					String log = serviceName + ": " + serviceImpl;
					// The description is appended only when it is present and differs from the
					// impl ignoring case; for example, impl a.B with description a.b logs only the
					// name and impl.
					if(null != serviceDescr && !serviceDescr.equalsIgnoreCase(serviceImpl)) {
						log += "; " + serviceDescr;
					}
					logs.add(log);
					
					MetaService ms = new MetaService();
					ms.setName(serviceName);
					ms.setImpl(serviceImpl);
					ms.setDescription(serviceDescr);
					mesCollection.add(ms);
				}catch (Throwable t) {
					String log = wrapperClass.getName() + " 加载错误: " + t.getMessage();
					logs.add(log);
				}
			}
			
			
			log.info("动态注册中间层服务: {} 完成:\n\t{}", service.getClass().getName(), StringUtils.join(logs, "\n\t"));
		}
	}

	private static void registerExtServiceFilter() {
		// The matcher ignores serviceId and args, so every service gets the same filter set. Each
		// find call reloads ServiceLoader, which creates new filter instances and logs them again.
		ServiceFilterFactory.getInstance().setMatcher(new IFilterMatcher() {
			
			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public List<IServiceFilter> find(String serviceId, Map<String, Object> args) {
				List<IServiceFilter> result = new ArrayList<IServiceFilter>();
				ServiceLoader<IExtServiceFilter> extSvcFilterSLs = ServiceLoader.load(IExtServiceFilter.class);
				// The raw cast lets IExtServiceFilter objects go into the IServiceFilter list
				// without a compile-time subtype relation.
				for (IExtServiceFilter filter : extSvcFilterSLs) {
					log.info("Loading IExtServiceFilter {} ...", filter.getClass().getName());
					((List) result).add(filter);
				}
				// The returned list is reordered by DependencySortCore instead of staying in
				// ServiceLoader discovery order.
				result = DependencySortCore.sort(result);
				return result;
			}
		});
		
	}
}
