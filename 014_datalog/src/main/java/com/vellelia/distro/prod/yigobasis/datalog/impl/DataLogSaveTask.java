/*
 * Hands each data log to this instance's ThreadPoolExecutor, sized by DataLogTaskConfig, where a
 * worker writes it through DataLogDBIOProxy; addTask returns without waiting for the write.
 */
package com.vellelia.distro.prod.yigobasis.datalog.impl;

import com.vellelia.distro.prod.yigobasis.datalog.api.intf.IDataLogSaveTask;
import com.vellelia.distro.prod.yigobasis.datalog.api.proxy.DataLogDBIOProxy;
import com.vellelia.distro.prod.yigobasis.datalog.api.stuct.BasicDataLog;
import com.vellelia.distro.prod.yigobasis.datalog.config.DataLogTaskConfig;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 异步保存数据日志: each log is written by IDataLogDBIO on a pool thread. A full queue drops the
 * log with an error line.
 */
public class DataLogSaveTask implements IDataLogSaveTask {

    private static final Logger log = LoggerFactory.getLogger(DataLogSaveTask.class);

    private final ThreadPoolExecutor executor;

    public DataLogSaveTask(DataLogTaskConfig config) {
        executor = new ThreadPoolExecutor(config.getCorePoolSize(), config.getMaxPoolSize(),
                config.getKeepAliveSeconds(), TimeUnit.SECONDS, new ArrayBlockingQueue<>(config.getQueueCapacity()));
    }

    @Override
    public void addTask(BasicDataLog dataLog) {
        try {
            // With no handler given, the pool's default abort policy throws
            // RejectedExecutionException once the queue is full and all maximum threads are busy.
            executor.execute(() -> {
                try {
                    // Failures of the write are caught inside the task and logged with their stack
                    // trace, so they do not end the task silently.
                    DataLogDBIOProxy.getInstance().saveLog(dataLog);
                } catch (Throwable e) {
                    log.error("data log save error:" + e.getMessage(), e);
                }
            });
        } catch (RejectedExecutionException e) {
            log.error("data log queue is full, log dropped:" + e.getMessage());
        }
    }
}
