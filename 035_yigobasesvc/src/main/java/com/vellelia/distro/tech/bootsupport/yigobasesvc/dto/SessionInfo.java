/*
 * Describes the user behind a session: the client id, the user id, the operator's caption, and
 * whether that operator exists.
 */
package com.vellelia.distro.tech.bootsupport.yigobasesvc.dto;

/**
 * 会话用户信息
 */
public class SessionInfo {

    private String clientId;
    /**
     * A boxed Long, so it can be null; valid is a primitive and defaults to false.
     */
    private Long userId;
    /**
     * 操作员名称
     */
    private String caption;
    /**
     * 操作员是否存在
     */
    private boolean valid;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
