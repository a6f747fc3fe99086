/*
 * Hands the property-bound ClientConfig to ConfigTools once this configuration is built, and
 * component-scans its own package.
 */
package com.vellelia.distro.tech.bizlock.starter;

import com.vellelia.distro.tech.bizlock.api.cfg.ClientConfig;
import com.vellelia.distro.tech.bizlock.api.cfg.ConfigTools;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

/**
 * DependsOn creates registerBizLockBeanFactory first, so the ClientConfig bean it declares exists
 * before injection here.
 */
@Configuration
@ComponentScan
@DependsOn(value = {"registerBizLockBeanFactory"})
public class RegisterBizLockConfiguration {

    @Autowired
    private ClientConfig clientConfig;

    // Runs after field injection, so clientConfig is already set when it is passed on.
    @PostConstruct
    public void postConstruct() {
        ConfigTools.setConfig(clientConfig);
    }
}
