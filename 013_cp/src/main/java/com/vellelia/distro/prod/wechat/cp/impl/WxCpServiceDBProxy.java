/*
 * Builds a WxCpService for an agent id from the application configs returned by CpAppAgentDB. Each
 * call creates a new service with an in-memory config store. The corp id, secret, token and AES
 * key come from the matching DB entry, and the base API URL comes from the YAML corp config. An id
 * with no entry gives null.
 */
package com.vellelia.distro.prod.wechat.cp.impl;

import com.vellelia.distro.prod.wechat.cp.WxCpConfiguration;
import com.vellelia.distro.prod.wechat.cp.db.CpAppAgentDB;
import com.vellelia.distro.prod.wechat.cp.intf.IWxCpServiceProxy;
import com.vellelia.distro.prod.wechat.cp.struc.WxCpAppConfigStructure;
import com.vellelia.distro.tech.commons.basis.dependency.IDependencySortable;

import java.util.Map;
import java.util.Set;

import me.chanjar.weixin.cp.api.WxCpService;
import me.chanjar.weixin.cp.api.impl.WxCpServiceImpl;
import me.chanjar.weixin.cp.config.impl.WxCpDefaultConfigImpl;

/**
 * 
 * 通过CpAppAgentDB.getAppConfigs()获取
 *
 */
public class WxCpServiceDBProxy implements IWxCpServiceProxy, IDependencySortable {
    @Override
    public WxCpService getService(int appId) {
	Map<Integer, WxCpAppConfigStructure> dbCache = CpAppAgentDB.getAppConfigs();
	Set<Integer> keySet = dbCache.keySet();
	// The loop scans the keys only to find a match. Once found, the entry is read with
	// dbCache.get(appId).
	for (Integer key : keySet) {
	    if (key.intValue() == appId) {
		WxCpDefaultConfigImpl configStorage = new WxCpDefaultConfigImpl();
		WxCpService service = new WxCpServiceImpl();
		configStorage.setCorpId(dbCache.get(appId).getCorpId());
		configStorage.setAgentId(appId);
		configStorage.setCorpSecret(dbCache.get(appId).getSecret());
		configStorage.setToken(dbCache.get(appId).getToken());
		configStorage.setAesKey(dbCache.get(appId).getAesKey());
		// The base API URL is the only value not taken from the DB entry.
		configStorage.setBaseApiUrl(WxCpConfiguration.getYmlWxCpCorpConfig().getBaseApiUrl());
		service.setWxCpConfigStorage(configStorage);
		return service;
	    }
	}
	return null;
    }

    /**
     * Both dependency lists are empty, so this proxy declares no order relative to the others.
     */
    @Override
    public String[] getDependencyClasses() {

	return new String[] {};
    }

    @Override
    public String[] getDependentClasses() {

	return new String[] {};
    }
}
