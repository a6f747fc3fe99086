/*
 * Chooses the IBizLock implementation from the distro.bizlock.lockType property. A value of socket
 * registers a socket client plus a connector that the context starts and stops, and http registers
 * an HTTP client. The simple client is registered when no IBizLock bean is otherwise defined.
 * ClientConfig is bound from distro.bizlock.remote.cfg properties and feeds the connector.
 */
package com.vellelia.distro.tech.bizlock.starter;

import com.vellelia.distro.tech.bizlock.api.IBizLock;
import com.vellelia.distro.tech.bizlock.api.cfg.ClientConfig;
import com.vellelia.distro.tech.bizlock.http.impl.BizLockHttpClient;
import com.vellelia.distro.tech.bizlock.simple.BizLockSimpleClient;
import com.vellelia.distro.tech.bizlock.socket.client.connector.BizLockClientConnector;
import com.vellelia.distro.tech.bizlock.socket.impl.BizLockSocketClient;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;

@Configuration
public class RegisterBizLockBeanFactory {

    /**
     * Order 0 places this remote client ahead of the order-1 simple client wherever IBizLock beans
     * are injected as an ordered collection.
     */
    @Bean
    @ConditionalOnProperty(name = "distro.bizlock.lockType", havingValue = "socket")
    @Order(0)
    public IBizLock bizlockSocketClient() {
        return new BizLockSocketClient();
    }

    // Opens the socket client's connections to distro.bizlock.remote.cfg.host/port
    @Bean(initMethod = "start", destroyMethod = "stop")
    @ConditionalOnProperty(name = "distro.bizlock.lockType", havingValue = "socket")
    public BizLockClientConnector bizlockSocketConnector(ClientConfig clientConfig) {
        // Receives the ClientConfig bean declared below, so host and port come from the same bound
        // properties.
        return new BizLockClientConnector(clientConfig);
    }

    @Bean
    @ConditionalOnProperty(name = "distro.bizlock.lockType", havingValue = "http")
    @Order(0)
    public IBizLock bizlockHttpClient() {
        return new BizLockHttpClient();
    }

    // Fallback lock client when no remote lock type is configured
    @Bean
    @ConditionalOnMissingBean
    @Order(1)
    public IBizLock bizlockSimpleClient() {
        return new BizLockSimpleClient();
    }

    /**
     * Spring fills the returned instance's fields from properties under this prefix after the
     * method returns.
     */
    @Bean
    @ConfigurationProperties(prefix = "distro.bizlock.remote.cfg")
    public ClientConfig getClientConfig() {
        return new ClientConfig();
    }

}
