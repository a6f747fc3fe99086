/*
 * At startup or update, registers two kinds of extensions found through the JDK ServiceLoader.
 * Mid-tier formula functions are registered by handing a ServiceLoaderMidFunctionProvider to the
 * shared MidFunctionImplMap. Mid-tier services are registered by turning each IExtServiceWrapper
 * class into a MetaService added to the meta factory's MetaExtService. In invoke, functions are
 * registered before services.
 */
package com.vellelia.distro.tech.yigosupport.extension;

import com.vellelia.distro.tech.commons.basis.MiscUtil;
import com.vellelia.distro.tech.yigosupport.extension.base.IExtServiceWrapper;
import com.vellelia.distro.tech.yigosupport.extension.intf.IExtServiceWrapperService;
import com.vellelia.yes.base.IStartListener;
import com.vellelia.yes.mid.parser.MidFunctionImplMap;
import com.vellelia.yigo.meta.enhance.MetaEnhance;
import com.vellelia.yigo.meta.enhance.MetaExtService;
import com.vellelia.yigo.meta.enhance.MetaService;
import com.vellelia.yigo.meta.factory.IMetaFactory;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.base.IUpdateListener;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceLoaderRegisteringStartListener implements IStartListener, IUpdateListener  {
	
	private static final Logger log = LoggerFactory.getLogger(ServiceLoaderRegisteringStartListener.class);

	@Override
	public void invoke(DefaultContext ctx) throws Throwable {
		
		//	注册中间件扩展公式
		registerExtMidFunction();
	
		//	注册中间件服务
		IMetaFactory mf = ctx.getVE().getMetaFactory();
		registerMetaExtService(mf);
		
	}
	
	/**
	 * Only the provider object is registered here; its services are discovered when its
	 * getClusters runs.
	 */
	private void registerExtMidFunction() throws Throwable {
		ServiceLoaderMidFunctionProvider serviceLoaderMidFunctionProvider = new ServiceLoaderMidFunctionProvider();
		log.info("动态注册中间层公式: {} ...", serviceLoaderMidFunctionProvider);
		MidFunctionImplMap.getMidInstance().regFunctionProvider(serviceLoaderMidFunctionProvider);
	}

	private void registerMetaExtService(IMetaFactory mf) throws Throwable {
		MetaEnhance enhance = mf.getEnhance(null);
		MiscUtil.$assert(null == enhance, "无法通过 IMetaFactory '" + mf + "' 获得 MetaEnhance");
		MetaExtService mesCollection = enhance.getMetaExtService();
		// 加载
		ServiceLoader<IExtServiceWrapperService> services = ServiceLoader.load(IExtServiceWrapperService.class);
		for (IExtServiceWrapperService s : services) {
			log.info("动态注册中间层服务: {} ...", s.getClass().getName());
			String info = "Loading IExtServiceWrapperService '" + s.getClass().getName() + "'";
			//	如果失败, 尝试不使用 getProtectionDomain().getCodeSource().getLocation().getPath() 获得源信息
			try {
				log.info(info + " (" + s.getClass().getProtectionDomain().getCodeSource().getLocation().getPath() + ") ...");  
			} catch (Exception ex) {
				log.info(info + " ...");
			}
			String prefix = s.getServicePrefix();
			Class<? extends IExtServiceWrapper>[] wrappers = s.getWrappers();
			List<String> logs = new ArrayList<>();
			// 注册
			for (Class<? extends IExtServiceWrapper> w : wrappers) {
				try {
					//	获得元数据
					IExtServiceWrapper esw = w.newInstance();
					// For example, prefix "ERP" and a wrapper whose getName returns "Foo" give the
					// service name "ERP_Foo".
					String serviceName = prefix + '_' + esw.getName();
					String serviceImpl = esw.getImpl();
					String serviceDescr = esw.getDescription();
					String log = serviceName + ": " + serviceImpl;
					// The description is appended only when it is present and differs, ignoring
					// case, from the implementation. Under the interface defaults the two are
					// equal, so default wrappers log just the name and implementation.
					if (null != serviceDescr && !serviceDescr.equalsIgnoreCase(serviceImpl)) {
						log += "; " + serviceDescr;
					}
					logs.add(log);
					//	注册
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
			// One summary line per service class lists the outcome of every wrapper, whether
			// success or error.
			log.info("动态注册中间层服务: {} 完成:\n\t{}", s.getClass().getName(), StringUtils.join(logs, "\n\t"));
		}
	}

}
