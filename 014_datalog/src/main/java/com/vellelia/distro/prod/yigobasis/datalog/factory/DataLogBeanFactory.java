/*
 * Declares the beans of the data change log. Two initiators attach log processes before and after
 * the SaveData and DeleteData flows. A raw configer adds the DataModificationLog solution from the
 * classpath and leaves out the Entry model when full mode is off. Property-bound config beans feed
 * the default preparer, DB writer and save task, and an application replaces any of these by
 * defining its own bean of that type.
 */
package com.vellelia.distro.prod.yigobasis.datalog.factory;

import com.vellelia.distro.prod.yigobasis.datalog.DataDiffLogSpringBootConfiguration;
import com.vellelia.distro.prod.yigobasis.datalog.api.intf.IDataLogDBIO;
import com.vellelia.distro.prod.yigobasis.datalog.api.intf.IDataLogPreparer;
import com.vellelia.distro.prod.yigobasis.datalog.api.intf.IDataLogSaveTask;
import com.vellelia.distro.prod.yigobasis.datalog.config.DataLogConfig;
import com.vellelia.distro.prod.yigobasis.datalog.config.DataLogTaskConfig;
import com.vellelia.distro.prod.yigobasis.datalog.impl.DataLogPreparer;
import com.vellelia.distro.prod.yigobasis.datalog.impl.DataLogSaveTask;
import com.vellelia.distro.prod.yigobasis.datalog.impl.DefaultDataLogRDB;
import com.vellelia.distro.prod.yigobasis.datalog.process.PostDataLogProcessFactory;
import com.vellelia.distro.prod.yigobasis.datalog.process.PreDataLogProcessFactory;
import com.vellelia.distro.tech.bootsupport.starter.api.YigoAdditionalInitiator;
import com.vellelia.distro.tech.bootsupport.starter.api.YigoRawConfiger;
import com.vellelia.distro.tech.bootsupport.starter.api.ctx.ConfigerContext;
import com.vellelia.distro.tech.bootsupport.starter.deployment.SpringResourceMultiSolutionMetaResolverFactory;
import com.vellelia.yes.mid.service.MidProcessFlowHandler;
import com.vellelia.yigo.mid.base.DefaultContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 变更日志功能的BeanFactory
 *
 */
@Configuration
public class DataLogBeanFactory {

    /**
     * Defaults to true when the property is absent, so the Entry model is loaded unless full-mode
     * is set to false.
     */
    @Value(value = "${" + DataDiffLogSpringBootConfiguration.YML_PREFIX + ".full-mode" + ":true}")
    private boolean fullMode;

    /**
     * 非全模式下忽略加载的模型资源.
     */
    private static String[] DEFAULT_IGNORE_RESOURCES = {
            "/DataModificationLog/Entry.xml",
    };

    /**
     * 注册SaveData的拦截方案(负责采集)
     *
     * @return 注册成功收到
     */
    @Bean
    public YigoAdditionalInitiator registerDataLogSaveDataServiceListener() {
        // Runs in the initiator's init with a DefaultContext, so the process factories are added
        // then rather than while this bean is created.
        return new YigoAdditionalInitiator() {
            @Override
            public void init(DefaultContext defaultContext) {
                // The Pre factory gets the operation name save, and the Post factory gets the
                // async flag as a plain boolean, so the mode is fixed when init runs. The
                // dataLogConfig() call goes through the configuration class proxy and returns the
                // shared bound bean, not a new one.
                MidProcessFlowHandler.addProcessFactory("SaveData", "Pre", new PreDataLogProcessFactory("save"));
                MidProcessFlowHandler.addProcessFactory("SaveData", "Post",
                        new PostDataLogProcessFactory(dataLogConfig().isAsync()));
            }
        };
    }

    /**
     * 注册DeleteData的拦截方案
     *
     * @return 注册成功收到
     */
    @Bean
    public YigoAdditionalInitiator registerDataLogServiceDeleteDataListener() {
        return new YigoAdditionalInitiator() {
            @Override
            public void init(DefaultContext defaultContext) {
                // Same registration as for SaveData, but the Pre factory gets the operation name
                // delete.
                MidProcessFlowHandler.addProcessFactory("DeleteData", "Pre", new PreDataLogProcessFactory("delete"));
                MidProcessFlowHandler.addProcessFactory("DeleteData", "Post",
                        new PostDataLogProcessFactory(dataLogConfig().isAsync()));
            }
        };
    }

    /**
     * 注入DATALOG的solution.
     *
     * @return solution的静态配器
     */
    @ConditionalOnProperty(name = DataDiffLogSpringBootConfiguration.YML_PREFIX + ".use-default-solution", havingValue = "true", matchIfMissing = true)
    @Bean
    public YigoRawConfiger appendDATALOGSolution() {
        // Built once when the bean is created and captured by the anonymous configer. With
        // full-mode false the list holds "/DataModificationLog/Entry.xml"; with the default true
        // it stays empty and every resource is loaded.
        List<String> ignoreSources = new ArrayList<>();
        if (!fullMode) {
            // 非全模式，需要把 DEFAULT_IGNORE_RESOURCES 中的模型资源抛开.
            ignoreSources.addAll(Arrays.asList(DEFAULT_IGNORE_RESOURCES));
        }

        return new YigoRawConfiger() {
            @Override
            public void prepare(ConfigerContext configerContext) {
                // The solution name, the classpath root and the ignore list are passed to the
                // resolver factory together.
                configerContext.addSolution("DataModificationLog", SpringResourceMultiSolutionMetaResolverFactory.class,
                        SpringResourceMultiSolutionMetaResolverFactory.buildParas("classpath:/DataModificationLog", ignoreSources));
            }
        };
    }

    /**
     * Binds the properties under YML_PREFIX. The async flag, recordUnmodified, system fields and
     * external ignore bills are all read from this one bean.
     */
    @Bean
    @ConfigurationProperties(prefix = DataDiffLogSpringBootConfiguration.YML_PREFIX)
    public DataLogConfig dataLogConfig() {
        return new DataLogConfig();
    }

    /**
     * 数据准备的缺省实现
     *
     * @return IDataLogPreparer实现
     */
    @ConditionalOnMissingBean
    @Bean
    public IDataLogPreparer dataLogPreparerBean() {
        // recordUnmodified is read once here, so the default preparer keeps the value it had when
        // the bean was created.
        return new DataLogPreparer(dataLogConfig().isRecordUnmodified());
    }

    /**
     * 数据写入DB的实现，缺省使用DB+直接写入的方式实现
     *
     * @return IDataLogDBIO实现
     */
    @ConditionalOnMissingBean
    @Bean
    public IDataLogDBIO saveLogDBIOBean() {
        return new DefaultDataLogRDB();
    }

    /**
     * 异步数据执行任务的缺省实现
     *
     * @param dataLogTaskConfig dataLogTaskConfig
     * @return IDataLogSaveTask实现
     */
    @ConditionalOnMissingBean
    @Bean
    public IDataLogSaveTask saveLogTaskBean(DataLogTaskConfig dataLogTaskConfig) {
        // The parameter is resolved from dataLogTaskConfigBean, which is bound under the task
        // sub-prefix.
        return new DataLogSaveTask(dataLogTaskConfig);
    }

    /**
     * DataLogTaskConfig的数据配置取值类.
     *
     * @return DataLogTaskConfig对象
     */
    @Bean
    @ConfigurationProperties(prefix = DataDiffLogSpringBootConfiguration.YML_PREFIX + ".task")
    public DataLogTaskConfig dataLogTaskConfigBean() {
        return new DataLogTaskConfig();
    }
}
