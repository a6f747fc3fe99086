/*
 * Spring configuration that takes the injected producer and changer beans and copies them into the
 * static DSNChangeProducerRegister and DSNChangeRegister holders, so code that is not managed by
 * Spring can reach them.
 */
package com.vellelia.distro.erp.support.dsn.dynamic.change.server;

import com.vellelia.distro.erp.support.dsn.dynamic.change.commons.api.IDSNChangeProducer;
import com.vellelia.distro.erp.support.dsn.dynamic.change.commons.api.IDSNChanger;
import com.vellelia.distro.erp.support.dsn.dynamic.change.commons.register.DSNChangeProducerRegister;
import com.vellelia.distro.erp.support.dsn.dynamic.change.commons.register.DSNChangeRegister;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * 多数据源基础工具类初始化配置
 */
@Configuration
@ComponentScan
public class DSNChangeProducerConfiguration {

    @Autowired
    private IDSNChangeProducer producer;

    @Autowired
    private IDSNChanger changer;

    @PostConstruct
    public void init(){
        // @PostConstruct runs after field injection has finished, so both required @Autowired
        // fields are set by the time they are registered.
        DSNChangeProducerRegister.setInstance(producer);
        DSNChangeRegister.setInstance(changer);
    }
}
