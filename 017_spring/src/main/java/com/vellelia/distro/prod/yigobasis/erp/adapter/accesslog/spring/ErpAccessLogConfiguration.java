/*
 * Registers the ERP access-log beans with Spring: a match rule exposed as IMatchRule and a
 * business field provider exposed as IBizFieldProvider. The class is ordered ahead of
 * DefaultBeansConfiguration, and a component scan picks up the controller and initiator in the
 * subpackages.
 */
package com.vellelia.distro.prod.yigobasis.erp.adapter.accesslog.spring;

import com.vellelia.distro.prod.yigobasis.erp.adapter.accesslog.support.ErpAccessLogRule;
import com.vellelia.distro.prod.yigobasis.erp.adapter.accesslog.support.provider.ErpBizFieldProvider;
import com.vellelia.yigoee.components.accesslog.api.intf.IBizFieldProvider;
import com.vellelia.yigoee.components.accesslog.api.intf.IMatchRule;
import com.vellelia.yigoee.components.accesslog.starter.beans.DefaultBeansConfiguration;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@AutoConfigureBefore(DefaultBeansConfiguration.class)
@ComponentScan
public class ErpAccessLogConfiguration {

    @Bean
    public IMatchRule getErpAccessLogRule() {
        return new ErpAccessLogRule();
    }

    @Bean
    public IBizFieldProvider erpBizFieldProvider(){
        return new ErpBizFieldProvider();
    }

}
