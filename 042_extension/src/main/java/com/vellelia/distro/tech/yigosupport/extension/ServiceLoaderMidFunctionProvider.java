/*
 * Gathers formula function clusters from every IFunctionProviderService that the JDK ServiceLoader
 * finds, and returns them as one array. For each service it logs where the class was loaded from,
 * asks for its provider and that provider's clusters, and logs each function name with its
 * implementation. A service whose provider or cluster array is null adds nothing, and the result
 * keeps discovery order.
 */
package com.vellelia.distro.tech.yigosupport.extension;

import com.vellelia.distro.tech.yigosupport.extension.impl.BaseStaticWrapperMidFuncRunner;
import com.vellelia.distro.tech.yigosupport.extension.intf.IFunctionProviderService;
import com.vellelia.yigo.parser.IFunImplCluster;
import com.vellelia.yigo.parser.IFunctionProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceLoaderMidFunctionProvider implements IFunctionProvider {
	
	private static final Logger log = LoggerFactory.getLogger(ServiceLoaderMidFunctionProvider.class);
	
	@Override
	public IFunImplCluster[] getClusters() {
		
		// A new ServiceLoader is created on each call, so every invocation discovers and
		// instantiates the services again.
		List<IFunImplCluster> result = new ArrayList<IFunImplCluster>();
		
		//	加载
		ServiceLoader<IFunctionProviderService> fpss = ServiceLoader.load(IFunctionProviderService.class);
		
		//	装载
		for (IFunctionProviderService fps : fpss) {
			
			String info = "Loading IFunctionProviderService '" + fps.getClass().getName() + "'";
			List<String> allFuncInfos = new ArrayList<>();
			
			//	提示日志
			//	如果失败, 尝试不使用 getProtectionDomain().getCodeSource().getLocation().getPath() 获得源信息
			try {
				log.info(info + " (" + fps.getClass().getProtectionDomain().getCodeSource().getLocation().getPath() + ") ...");  
			} catch (Exception ex) {
				log.info(info + " ...");
			}
			
			//	加入
			IFunctionProvider fp = fps.getFunctionProvider();
			if (null != fp) {
				IFunImplCluster[] clusters = fp.getClusters();
				if (null != clusters) {
					for (int i = 0; i < clusters.length; i ++) {
						IFunImplCluster c = clusters[i];
						logFunctions(c, allFuncInfos);
						result.add(c);
					}
				}
			}
			
			//	提示完成的日志
			if (allFuncInfos.size() > 0) {
				// Joining with a newline and a tab puts each function on its own indented line
				// under the completion message.
				String allFuncs = StringUtils.join(allFuncInfos, "\n\t");
				log.info(info + " completed .\n\t" + allFuncs);
			} else {
				log.info(info + " completed .");
			}
			
		}
		
		//	返回
		return result.toArray(new IFunImplCluster[0]);
		
	}

	/**
	 * Each row of the impl table is read as a name followed by an implementation. A missing name
	 * gives "<INVALID>" and a missing implementation prints null. For example, a row {"Foo",
	 * runner} becomes "Foo: " plus the runner's wrapper info, and any other implementation shows
	 * its class name.
	 */
	private void logFunctions(IFunImplCluster c, List<String> infos) {
		Object[][] table = c.getImplTable();
		for (Object[] funcPair : table) {
			String funcInfo = funcPair.length > 0 ? funcPair[0] + "" : "<INVALID>";
			Object funcImpl = funcPair.length > 1 ? funcPair[1] : null;
			if (null == funcImpl) {
				funcInfo += ": " + funcImpl;
			} else if (funcImpl instanceof BaseStaticWrapperMidFuncRunner) {
				BaseStaticWrapperMidFuncRunner r = (BaseStaticWrapperMidFuncRunner) funcImpl;
				funcInfo += ": " + r.getWrapperInfo();
			} else {
				funcInfo += ": " + funcImpl.getClass().getName();
			}
			log.debug(">>> " + funcInfo);
			infos.add(funcInfo);
		}
	}

}
