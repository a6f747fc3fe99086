/*
 * Registers the single YigoInstanceManager bean that the boot listener, read-only watcher and
 * init-process configurer receive by injection.
 */
package com.vellelia.distro.tech.bootsupport.starter.configurer;

import com.vellelia.distro.tech.bootsupport.starter.runtime.YigoInstanceManager;

import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
public class YigoInstanceManagerConfigurer {

    @Bean
    public YigoInstanceManager getYigoInstanceManager() {
        return new YigoInstanceManager();
    }

}
