/*
 * Settings bean for message pushes with a single boolean flag, read and written through its getter
 * and setter.
 */
package com.vellelia.distro.prod.wechat.cp.struc;

/**
 * 消息推送配置信息
 */
public class WxCpPushNotificationsConfig {

    /**
     * 是否开启用户数据同步(默认不开启).
     */
    private boolean syncUserdataEnabled = false;

    public boolean isSyncUserdataEnabled() {
        return syncUserdataEnabled;
    }

    public void setSyncUserdataEnabled(boolean syncUserdataEnabled) {
        this.syncUserdataEnabled = syncUserdataEnabled;
    }
}
