/*
 * Thread pool sizing for asynchronous log saving, defaulting to 2 core threads, 64 at most, a
 * 60-second keep-alive and a queue of 8196 entries. DataLogSaveTask builds its executor from these
 * values.
 */
package com.vellelia.distro.prod.yigobasis.datalog.config;

/**
 * 异步保存日志的线程池配置, bound from distro.prod.components.yigobasis.yigo-basis-data-log.task.
 */
public class DataLogTaskConfig {

    private int corePoolSize = 2;

    /**
     * Must be at least corePoolSize, else the ThreadPoolExecutor constructor throws
     * IllegalArgumentException.
     */
    private int maxPoolSize = 64;

    private int keepAliveSeconds = 60;

    /**
     * Bounded queue length: a ThreadPoolExecutor adds threads beyond the core count only once the
     * queue is full, so with the defaults 8196 tasks wait before a third thread starts.
     */
    private int queueCapacity = 8196;

    public int getCorePoolSize() {
        return corePoolSize;
    }

    public void setCorePoolSize(int corePoolSize) {
        this.corePoolSize = corePoolSize;
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public void setMaxPoolSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }

    public int getKeepAliveSeconds() {
        return keepAliveSeconds;
    }

    public void setKeepAliveSeconds(int keepAliveSeconds) {
        this.keepAliveSeconds = keepAliveSeconds;
    }

    public int getQueueCapacity() {
        return queueCapacity;
    }

    public void setQueueCapacity(int queueCapacity) {
        this.queueCapacity = queueCapacity;
    }
}
