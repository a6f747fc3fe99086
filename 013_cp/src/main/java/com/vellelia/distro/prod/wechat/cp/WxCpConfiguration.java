/*
 * Holds the enterprise WeChat module's settings in static fields, so code outside Spring can read
 * them through static getters. The configuration applies unless the property
 * distro.prod.components.wechat.cp.enable is set to something other than true. After injection,
 * init copies the bound WxCpCorpConfig values and the callback handler into those fields; until
 * then the getters return null or false. Service lookups go to WxCpServiceProxyManager. A startup
 * initiator fills cpServicesMap with one service per agent read by CpAppAgentDB. The stored
 * ApplicationContext lets getYmlWxCpCorpConfig fetch the configuration bean later, and that method
 * fails with a NullPointerException if it is called before the context is set.
 */
package com.vellelia.distro.prod.wechat.cp;

import com.vellelia.distro.prod.wechat.cp.db.CpAppAgentDB;
import com.vellelia.distro.prod.wechat.cp.intf.CpAppCallbackMessageHandler;
import com.vellelia.distro.prod.wechat.cp.plugin.GetWXConfigInfoPlugin;
import com.vellelia.distro.prod.wechat.cp.proxy.WxCpServiceProxyManager;
import com.vellelia.distro.prod.wechat.cp.struc.WxCpAppConfigStructure;
import com.vellelia.distro.prod.wechat.cp.struc.WxCpCorpConfig;
import com.vellelia.distro.tech.bootsupport.starter.api.YigoAdditionalInitiator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import me.chanjar.weixin.cp.api.WxCpService;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * 企业微信模块配置
 */
@Configuration
@ComponentScan
@EnableConfigurationProperties({WxCpCorpConfig.class})
@ConditionalOnProperty(name = "distro.prod.components.wechat.cp.enable", havingValue = "true", matchIfMissing = true)
public class WxCpConfiguration implements ApplicationContextAware {

    /**
     * 引入企业微信的yml配置文件
     */
    @Autowired
    private WxCpCorpConfig cpConfig;
    @Autowired
    private CpAppCallbackMessageHandler cpAppCallbackMessageHandler;
    // Services keyed by agent id. Each rebuild replaces the whole map, and clearing the map makes
    // the next getCpServicesMap call reload it from the database.
    private static Map<Integer, WxCpService> cpServicesMap;
    /**
     * 开发模式是否打开
     */
    private static boolean debugModel = false;
    /**
     * 当前部署所在服务器的公网域名或者IP
     */
    private static String backendBaseUrl;
    private static boolean useCallBack;
    private static String corpId;
    // Static copy of the injected handler, so static callers can reach it.
    private static CpAppCallbackMessageHandler staticCpAppCallbackMessageHandler;

    // Set by Spring through setApplicationContext and read only by getYmlWxCpCorpConfig.
    private static ApplicationContext applicationContext;

    /**
     * 获取 CpServicesMap
     *
     * @return
     */
    private static Map<Integer, WxCpService> getCpServicesMap() {
        // A null or emptied map counts as not loaded, so after clearCpServiceMap the map is
        // rebuilt on demand. A database with no agents leaves the map empty, which triggers a
        // reload on every call.
        if (cpServicesMap == null || cpServicesMap.size() <= 0) {
            initCpServiceMap();
        }
        return cpServicesMap;
    }

    // Asks the proxy manager directly instead of reading cpServicesMap.
    public static WxCpService getCpSvc(Integer agentId) {
        return WxCpServiceProxyManager.getService(agentId);
    }

    public static boolean isDebugModel() {
        return debugModel;
    }

    public static boolean isUseCallBack() {
        return useCallBack;
    }

    public static String getBackendBaseUrl() {
        return backendBaseUrl;
    }

    public static CpAppCallbackMessageHandler getCpAppCallbackMessageHandler() {
        return staticCpAppCallbackMessageHandler;
    }

    public static String getCorpId() {
        return corpId;
    }

    /**
     * 只执行一次
     */
    @PostConstruct
    public void init() {
        useCallBack = cpConfig.isUseCallBack();
        debugModel = cpConfig.isDebugModel();
        backendBaseUrl = cpConfig.getBackendBaseUrl();
        staticCpAppCallbackMessageHandler = cpAppCallbackMessageHandler;
        corpId = cpConfig.getCorpid();
    }

    public static WxCpCorpConfig getYmlWxCpCorpConfig() {
        return applicationContext.getBean(WxCpCorpConfig.class);
    }

    /**
     * 获取 Service
     * @param appId
     * @return
     */
    public static WxCpService getWxCpService(int appId) {
        return WxCpServiceProxyManager.getService(appId);
    }

    /**
     * 按数据库中的应用配置初始化 service 缓存
     */
    private static void initCpServiceMap() {
        // The new map is assigned before the database is read. If getAppConfigs throws, callers
        // see an empty map and the next getCpServicesMap call retries.
        cpServicesMap = new HashMap<>();
        // DB查询的承载对象
        Map<Integer, WxCpAppConfigStructure> dbConfMap = CpAppAgentDB.getAppConfigs();
        for (Map.Entry<Integer, WxCpAppConfigStructure> appConfigEntry : dbConfMap.entrySet()) {
            WxCpAppConfigStructure appConfig = appConfigEntry.getValue();
            /**
             * 为每个agent生成对应的service
              */
            WxCpService service = getWxCpService(appConfig.getAgentId());
            // The key is the agent id held in the configuration value, not the key of the database
            // map.
            cpServicesMap.put(appConfig.getAgentId(), service);
        }
        // 移除数据库中已不存在的应用对应的service
        List<Integer> rmAppIds = new ArrayList<>();
        if (null != cpServicesMap) {
            for (Integer appId: cpServicesMap.keySet()) {
                if (!dbConfMap.containsKey(appId)) {
                    rmAppIds.add(appId);
                }
            }
        }
        for (Integer appId: rmAppIds) {
            cpServicesMap.remove(appId);
        }
    }

    /**
     * 清除 service 缓存
     */
    public static void clearCpServiceMap() {
        // Empties the existing map in place; a map that was never built stays null.
        if (cpServicesMap != null) {
            cpServicesMap.clear();
        }
    }

    /**
     * 保存 Spring 上下文
     */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext)  throws BeansException {
        // A null context is ignored, which keeps any context stored earlier.
        if (applicationContext != null) {
            WxCpConfiguration.applicationContext = applicationContext;
        }
    }

    // Registers GetWXConfigInfoPlugin as an additional initiator bean.
    @Bean
    public YigoAdditionalInitiator getWXConfigInfoPlugin() {
        return new GetWXConfigInfoPlugin();
    }

    /**
     * 启动时初始化 service 缓存
     */
    @Bean
    public YigoAdditionalInitiator initCpServiceBean() {
        // The initiator ignores its context argument and builds the service map once, when it is
        // run.
        return ctx -> {
            initCpServiceMap();
        };
    }
}
