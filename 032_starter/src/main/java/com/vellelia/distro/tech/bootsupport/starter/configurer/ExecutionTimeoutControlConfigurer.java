/*
 * Binds execution-timeout settings from Spring properties and wires them into the Yigo runtime.
 * The settings bean is injected into the initiator bean, which copies values into static holders
 * when the bean is created. Only when the setting is enabled does Yigo's init step install a
 * service filter matcher and the SaveData pre and post process factories.
 */
package com.vellelia.distro.tech.bootsupport.starter.configurer;

import com.vellelia.distro.tech.bootsupport.starter.api.YigoAdditionalInitiator;
import com.vellelia.distro.tech.bootsupport.starter.datasource.DataSourceAwareDBManagerFactory;
import com.vellelia.distro.tech.bootsupport.starter.execctl.ExecutionTimeoutManager;
import com.vellelia.distro.tech.bootsupport.starter.execctl.config.ExecutionTimeoutControl;
import com.vellelia.distro.tech.bootsupport.starter.execctl.utils.ExecutionControlUtils;
import com.vellelia.distro.tech.bootsupport.starter.mid.filter.ExecutionTimeoutServiceFilter;
import com.vellelia.distro.tech.bootsupport.starter.mid.process.PostExecutionTimeoutProcessFactory;
import com.vellelia.distro.tech.bootsupport.starter.mid.process.PreExecutionTimeoutProcessFactory;
import com.vellelia.yes.mid.service.MidProcessFlowHandler;
import com.vellelia.yes.mid.service.filter.IFilterMatcher;
import com.vellelia.yes.mid.service.filter.ServiceFilterFactory;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IServiceFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ExecutionTimeoutControlConfigurer {

    /**
     * Spring fills this new object's fields from properties under the given prefix after it is
     * returned, so the next bean sees configured values.
     */
    @Bean
    @ConfigurationProperties(value = "yigoee.tech.bootsupport.execution-control")
    public ExecutionTimeoutControl getExecutionTimeoutControl() {
        return new ExecutionTimeoutControl();
    }

    /**
     * 将执行超时控制配置交给 ExecutionTimeoutManager 与 DB 管理器工厂; 启用时, 在 Yigo 加载时注册服务过滤器与
     * SaveData 的前后置处理
     */
    @Bean
    public YigoAdditionalInitiator registerExecutionTimeoutControl(final ExecutionTimeoutControl executionTimeoutControl) {
        // These static setters run when the bean is created, before init can be called, and they
        // run even when control is disabled, so the DB manager factory also records a disabled
        // state.
        ExecutionTimeoutManager.setExecutionTimeoutControl(executionTimeoutControl);
        ExecutionControlUtils.setDefaultDbSqlTimeout(executionTimeoutControl.getDefaultDbSqlTimeoutMs());
        DataSourceAwareDBManagerFactory.setExecTimeoutControlEnabled(executionTimeoutControl.isEnabled());
        return new YigoAdditionalInitiator() {
            @Override
            public void init(DefaultContext yigoCtx) throws Throwable {
                // Checked inside init rather than at bean creation, so a disabled setting leaves
                // filters and process flow untouched.
                if (!executionTimeoutControl.isEnabled()) {
                    return;
                }
                // The matcher ignores serviceId and args, so every service call gets the timeout
                // filter.
                ServiceFilterFactory.getInstance().setMatcher(new IFilterMatcher() {
                    @Override
                    public List<IServiceFilter> find(String serviceId, Map<String, Object> args) {
                        // The filter keeps its start-time object in a field, so each call gets a new one.
                        List<IServiceFilter> result = new ArrayList<>();
                        result.add(new ExecutionTimeoutServiceFilter());
                        return result;
                    }
                });
                // Both factories are keyed by the same "SaveData" name, one for the Pre stage and
                // one for the Post stage.
                MidProcessFlowHandler.addProcessFactory("SaveData", "Pre", new PreExecutionTimeoutProcessFactory());
                MidProcessFlowHandler.addProcessFactory("SaveData", "Post", new PostExecutionTimeoutProcessFactory());
            }
        };
    }

}
