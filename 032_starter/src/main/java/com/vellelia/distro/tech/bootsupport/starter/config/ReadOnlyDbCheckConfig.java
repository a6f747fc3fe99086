/*
 * Binds the yigoee.tech.bootsupport.readonly-follower.db-watch.cfg properties;
 * ReadOnlyWatchConfigurer passes this object to each database watcher, and the delay threshold is
 * in seconds, 60 unless configured.
 */
package com.vellelia.distro.tech.bootsupport.starter.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "yigoee.tech.bootsupport.readonly-follower.db-watch.cfg")
public class ReadOnlyDbCheckConfig {

    /**
     * mysql master与slave 有延迟，延迟时间超过此更新其标记为暂不可用
     */
    private int replicationDelayThresholdS = 60;

    public int getReplicationDelayThresholdS() {
        return replicationDelayThresholdS;
    }

    public void setReplicationDelayThresholdS(int replicationDelayThresholdS) {
        this.replicationDelayThresholdS = replicationDelayThresholdS;
    }

}
