/*
 * Builds a WxCpService for an agent id from the YAML app configs, but keeps its tokens in a
 * Redis-backed config store. It returns null when Redis is turned off in the YAML or when no app
 * config has that agent id. Its declared dependency on WxCpServiceDBProxy places it relative to
 * that proxy in the dependency ordering.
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
import me.chanjar.weixin.cp.config.impl.WxCpRedissonConfigImpl;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;

/**
 * 
 * 通过YAML获得，但是使用Redis的存储配置
 *
 */
public class WxCpServiceRedisProxy implements IWxCpServiceProxy, IDependencySortable {
    @Override
    public WxCpService getService(int appId) {

	WxCpCorpConfig cpCorpConfig = WxCpConfiguration.getYmlWxCpCorpConfig();
	WxCpService service = new WxCpServiceImpl();
	// When useRedis is false, the app list is not read at all and the result is null.
	if (cpCorpConfig.isUseRedis()) {
	    List<WxCpAppConfigStructure> list = cpCorpConfig.getAppConfigs();
	    for (WxCpAppConfigStructure wxCpAppConfigStructure : list) {
		if (wxCpAppConfigStructure.getAgentId().intValue() == appId) {

		    // A new Redisson client is created on each call that finds a match, connecting to a
		    // single server at "host:port" taken from the YAML.
		    Config config = new Config();
		    config.useSingleServer()
			    .setAddress(cpCorpConfig.getRedisServerHost() + ":" + cpCorpConfig.getRedisServerPort());
		    RedissonClient redisClient = Redisson.create(config);
		    WxCpRedissonConfigImpl storage = new WxCpRedissonConfigImpl(redisClient);
		    // The corp id and base API URL come from the corp-level config. The secret, token and
		    // AES key come from the matching app entry.
		    storage.setCorpId(cpCorpConfig.getCorpid());
		    storage.setAgentId(appId);
		    storage.setCorpSecret(wxCpAppConfigStructure.getSecret());
		    storage.setToken(wxCpAppConfigStructure.getToken());
		    storage.setAesKey(wxCpAppConfigStructure.getAesKey());
		    storage.setBaseApiUrl(cpCorpConfig.getBaseApiUrl());
		    service.setWxCpConfigStorage(storage);

		    return service;
		}
	    }
	}

	return null;
    }

    /**
     * Names the DB proxy as the class this proxy depends on in the ordering.
     */
    @Override
    public String[] getDependencyClasses() {

	return new String[] { WxCpServiceDBProxy.class.getName() };
    }

    @Override
    public String[] getDependentClasses() {

	return new String[] {};
    }

}
