/*
 * Applies only when IInitProcess is on the classpath; the condition checks the class by name, so
 * loading this configuration does not itself need that class. After injection, the shared
 * YigoInstanceManager is wrapped in a YigoInitProcess and installed in YigoInitializer's static
 * hook.
 */
package com.vellelia.distro.tech.bootsupport.starter.configurer;

import com.vellelia.distro.tech.bootsupport.starter.process.YigoInitProcess;
import com.vellelia.distro.tech.bootsupport.starter.runtime.YigoInstanceManager;
import com.vellelia.yigo.mid.init.YigoInitializer;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Configuration;

/*
 *  将 Yigo 的初始化流程交由 YigoInitProcess 处理
 */
@Configuration
@ConditionalOnClass(name = "com.vellelia.yigo.mid.init.IInitProcess")
public class YigoInitProcessConfigurer {

    @Autowired
    private YigoInstanceManager yigoInstanceManager;

    @PostConstruct
    public void init() {
        YigoInitializer.setInitProcess(new YigoInitProcess(yigoInstanceManager));
    }
}
