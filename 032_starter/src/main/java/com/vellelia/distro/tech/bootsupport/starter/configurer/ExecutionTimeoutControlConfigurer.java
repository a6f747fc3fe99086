package com.vellelia.distro.tech.bootsupport.starter.configurer;

import com.vellelia.distro.tech.bootsupport.starter.execctl.config.ExecutionTimeoutControl;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ExecutionTimeoutControlConfigurer {

    @Bean
    @ConfigurationProperties(value = "yigoee.tech.bootsupport.execution-control")
    public ExecutionTimeoutControl getExecutionTimeoutControl() {
        // Spring binds properties under the prefix onto this returned instance, so unset keys keep
        // their constructor defaults.
        return new ExecutionTimeoutControl();
    }

}
