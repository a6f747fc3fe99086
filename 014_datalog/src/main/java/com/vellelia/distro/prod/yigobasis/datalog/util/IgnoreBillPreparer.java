/*
 * Passes the externally configured ignored bills from DataLogConfig to
 * DataLogUtil.prepareIgnoreBills once, after injection, during startup.
 */
package com.vellelia.distro.prod.yigobasis.datalog.util;

import com.vellelia.distro.prod.yigobasis.datalog.config.DataLogConfig;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 初始化时处理外部配置的忽略单据.
 *
 */
@Component
public class IgnoreBillPreparer {

    @Autowired
    private DataLogConfig dataLogConfig;

    /**
     * 初始化方法，配置指定处理
     */
    @PostConstruct
    public void init() {
        DataLogUtil.prepareIgnoreBills(dataLogConfig.getExternalIgnoreBills());
    }
}
