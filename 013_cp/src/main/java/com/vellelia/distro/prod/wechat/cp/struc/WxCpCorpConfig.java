/*
 * Spring Boot binds properties under the annotation's prefix into this bean through its setters:
 * the API base address, the corp id, the callback, debug and backend address settings, the list of
 * app configs, the push notification settings, and an optional Redis host and port. Fields with
 * initial values keep them when the matching property is absent.
 */
package com.vellelia.distro.prod.wechat.cp.struc;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 企业微信的 yml 配置 (distro.prod.components.wechat.cp.*)
 */
@ConfigurationProperties(prefix = "distro.prod.components.wechat.cp")
public class WxCpCorpConfig {

    /**
     * 企业微信接口地址, 默认为官方地址.
     */
    private String baseApiUrl = "https://qyapi.weixin.qq.com";
    /**
     * No default; null until bound.
     */
    private String corpid;
    /**
     * Defaults to false, as do debugModel and useRedis.
     */
    private boolean useCallBack;
    /**
     * 开发模式是否打开
     */
    private boolean debugModel;
    /**
     * 当前部署所在服务器的公网域名或者IP
     */
    private String backendBaseUrl;
    /**
     * Starts as an empty list, so an unset appConfigs reads as empty rather than null;
     * GetWXConfigInfo searches these entries after the database ones when matching a secret.
     */
    private List<WxCpAppConfigStructure> appConfigs = new ArrayList<>();
    /**
     * Created eagerly so the getter returns an object even when no push notification property is
     * set.
     */
    private WxCpPushNotificationsConfig pushNotifications = new WxCpPushNotificationsConfig();
    private boolean useRedis;
    /**
     * No default; null when not configured.
     */
    private String redisServerHost;
    /**
     * Defaults to 6379, the standard Redis port.
     */
    private int redisServerPort = 6379;

    public String getBaseApiUrl() {
        return baseApiUrl;
    }

    public void setBaseApiUrl(String baseApiUrl) {
        this.baseApiUrl = baseApiUrl;
    }

    public String getCorpid() {
        return corpid;
    }

    public void setCorpid(String corpid) {
        this.corpid = corpid;
    }

    public boolean isUseCallBack() {
        return useCallBack;
    }

    public void setUseCallBack(boolean useCallBack) {
        this.useCallBack = useCallBack;
    }

    public boolean isDebugModel() {
        return debugModel;
    }

    public void setDebugModel(boolean debugModel) {
        this.debugModel = debugModel;
    }

    public String getBackendBaseUrl() {
        return backendBaseUrl;
    }

    public void setBackendBaseUrl(String backendBaseUrl) {
        this.backendBaseUrl = backendBaseUrl;
    }

    public List<WxCpAppConfigStructure> getAppConfigs() {
        return appConfigs;
    }

    public void setAppConfigs(List<WxCpAppConfigStructure> appConfigs) {
        this.appConfigs = appConfigs;
    }

    public WxCpPushNotificationsConfig getPushNotifications() {
        return pushNotifications;
    }

    public void setPushNotifications(WxCpPushNotificationsConfig pushNotifications) {
        this.pushNotifications = pushNotifications;
    }

    public boolean isUseRedis() {
        return useRedis;
    }

    public void setUseRedis(boolean useRedis) {
        this.useRedis = useRedis;
    }

    public String getRedisServerHost() {
        return redisServerHost;
    }

    public void setRedisServerHost(String redisServerHost) {
        this.redisServerHost = redisServerHost;
    }

    public int getRedisServerPort() {
        return redisServerPort;
    }

    public void setRedisServerPort(int redisServerPort) {
        this.redisServerPort = redisServerPort;
    }
}
