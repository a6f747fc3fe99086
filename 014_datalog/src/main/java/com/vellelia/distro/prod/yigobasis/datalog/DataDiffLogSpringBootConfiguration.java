/*
 * Wires the data change log into Spring Boot: this configuration and its component scan, which
 * covers subpackages such as factory and util, load unless the enabled property under YML_PREFIX
 * is set to something other than true, and a missing property counts as true. After injection,
 * init passes the preparer, DB writer and save task beans to their static proxies and the
 * configured system fields to BillMetaDataFormula, then logs what was chosen.
 */
package com.vellelia.distro.prod.yigobasis.datalog;

import com.vellelia.distro.prod.yigobasis.datalog.api.intf.IDataLogDBIO;
import com.vellelia.distro.prod.yigobasis.datalog.api.intf.IDataLogPreparer;
import com.vellelia.distro.prod.yigobasis.datalog.api.intf.IDataLogSaveTask;
import com.vellelia.distro.prod.yigobasis.datalog.api.proxy.DataLogDBIOProxy;
import com.vellelia.distro.prod.yigobasis.datalog.api.proxy.DataLogPreparerProxy;
import com.vellelia.distro.prod.yigobasis.datalog.api.proxy.DataLogSaveTaskProxy;
import com.vellelia.distro.prod.yigobasis.datalog.config.DataLogConfig;
import com.vellelia.distro.prod.yigobasis.datalog.yigoext.service.BillMetaDataFormula;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * 【系统变更日志】的Spring Boot启动框架
 *
 */
@Configuration
@ComponentScan
@ConditionalOnProperty(name = DataDiffLogSpringBootConfiguration.YML_PREFIX
        + ".enabled", havingValue = "true", matchIfMissing = true)
public class DataDiffLogSpringBootConfiguration {

    private static final Logger log = LoggerFactory.getLogger(DataDiffLogSpringBootConfiguration.class);

    /**
     * YAML中的前缀
     */
    public static final String YML_PREFIX = "distro.prod.components.yigobasis.yigo-basis-data-log";

    @Autowired
    private IDataLogPreparer logPreparer;

    @Autowired
    private IDataLogDBIO saveLogDBIO;

    @Autowired
    private IDataLogSaveTask saveLogTask;

    @Autowired
    private DataLogConfig dataLogConfig;

    /**
     * 设置代理
     */
    @PostConstruct
    public void init() {
        // Field injection is finished before a PostConstruct method runs, so each of the four
        // fields is set here and the proxies receive whichever bean won, default or
        // application-supplied.
        DataLogPreparerProxy.setInstance(logPreparer);
        DataLogDBIOProxy.setInstance(saveLogDBIO);
        DataLogSaveTaskProxy.setInstance(saveLogTask);

        // 系统字段初始化
        BillMetaDataFormula.setSystemFields(dataLogConfig.getSystemFields());

        // Naming the concrete classes shows whether an application bean replaced a default from
        // DataLogBeanFactory.
        log.info("DataLog Init result: IDataLogPreparerImpl is " + logPreparer.getClass().getName()
                + ",IDataLogDBIOImpl is " + saveLogDBIO.getClass().getName() + ",IDataLogSaveTaskImpl is "
                + saveLogTask.getClass().getName() + ",is async to save data:" + dataLogConfig.isAsync());
    }
}
