/*
 * Mutable bean of one app's settings: record id, enable switch, agent id, name, corp id, and the
 * secret, token and AES key of that app. GetWXConfigInfo matches its secret to find the agent id.
 */
package com.vellelia.distro.prod.wechat.cp.struc;

/**
 * 企业微信应用配置: yml 中 appConfigs 的一项, 或 YC_VXCP_App_H 的一行
 */
public class WxCpAppConfigStructure {

    /**
     * Boxed, so it is null when unset.
     */
    private Long oid;
    /**
     * Defaults to false when not set.
     */
    private boolean enable;
    /**
     * Boxed Integer, null when unset; callers that unbox it to int get a NullPointerException on
     * null.
     */
    private Integer agentId;
    private String name;
    private String corpId;
    private String secret;
    private String token;
    private String aesKey;

    public Long getOid() {
        return oid;
    }

    public void setOid(Long oid) {
        this.oid = oid;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public Integer getAgentId() {
        return agentId;
    }

    public void setAgentId(Integer agentId) {
        this.agentId = agentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCorpId() {
        return corpId;
    }

    public void setCorpId(String corpId) {
        this.corpId = corpId;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getAesKey() {
        return aesKey;
    }

    public void setAesKey(String aesKey) {
        this.aesKey = aesKey;
    }
}
