/*
 * Builds a WxCpService for an agent id only from the YAML corp config, using an in-memory config
 * store. The corp id and base API URL come from the corp level, and the secret, token and AES key
 * from the first app entry with that agent id. It declares a dependency on WxCpServiceRedisProxy
 * for the ordering.
 */
package com.vellelia.distro.prod.wechat.cp.impl;

import com.vellelia.distro.prod.wechat.cp.WxCpConfiguration;
import com.vellelia.distro.prod.wechat.cp.intf.IWxCpServiceProxy;
import com.vellelia.distro.prod.wechat.cp.struc.WxCpAppConfigStructure;
import com.vellelia.distro.prod.wechat.cp.struc.WxCpCorpConfig;
import com.vellelia.distro.tech.commons.basis.dependency.IDependencySortable;

import java.util.List;

import me.chanjar.weixin.cp.api.WxCpService;
import me.chanjar.weixin.cp.api.impl.WxCpServiceImpl;
import me.chanjar.weixin.cp.config.impl.WxCpDefaultConfigImpl;

/**
 * 
 * 通过YAML获得，使用内存的存储配置
 *
 */
public class WxCpServiceYmlProxy implements IWxCpServiceProxy, IDependencySortable {

    @Override
    public WxCpService getService(int appId) {

	WxCpCorpConfig cpCorpConfig = WxCpConfiguration.getYmlWxCpCorpConfig();
	List<WxCpAppConfigStructure> list = cpCorpConfig.getAppConfigs();
	// Entries are checked in list order. If two entries share an agent id, the first one wins.
	for (WxCpAppConfigStructure wxCpAppConfigStructure : list) {
	    if (wxCpAppConfigStructure.getAgentId().intValue() == appId) {

		WxCpDefaultConfigImpl configStorage = new WxCpDefaultConfigImpl();
		WxCpService service = new WxCpServiceImpl();
		configStorage.setCorpId(cpCorpConfig.getCorpid());
		configStorage.setAgentId(appId);
		configStorage.setCorpSecret(wxCpAppConfigStructure.getSecret());
		configStorage.setToken(wxCpAppConfigStructure.getToken());
		configStorage.setAesKey(wxCpAppConfigStructure.getAesKey());
		configStorage.setBaseApiUrl(cpCorpConfig.getBaseApiUrl());
		service.setWxCpConfigStorage(configStorage);

		return service;
	    }
	}

	// Null signals that the YAML has no app with this agent id.
	return null;
    }

    /**
     * Names the Redis proxy as the class this proxy depends on in the ordering.
     */
    @Override
    public String[] getDependencyClasses() {

	return new String[] { WxCpServiceRedisProxy.class.getName() };
    }

    @Override
    public String[] getDependentClasses() {

	return new String[] {};
    }

}
