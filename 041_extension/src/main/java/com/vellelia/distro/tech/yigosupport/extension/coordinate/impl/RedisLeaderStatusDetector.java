/*
 * Elects one leader per business tag among processes that share a Redis store. Each process tries
 * to set the tag's key to its instance id, and that set happens only when the key is absent. Every
 * registered tag gets a LeaderStatus task on one scheduled thread. Each run checks Redis, updates
 * the local round counter and reschedules itself after the number of seconds it returns. A tag
 * must be registered before isLeader is called for it, or isLeader throws.
 */
package com.vellelia.distro.tech.yigosupport.extension.coordinate.impl;

import com.vellelia.distro.tech.commons.basis.instance.ProcessInstanceUtil;
import com.vellelia.distro.tech.commons.basis.coordinate.intf.ILeaderStatusDetector;
import com.vellelia.distro.tech.commons.basis.coordinate.struct.LeaderStatusConfig;
import com.vellelia.distro.tech.yigosupport.extension.coordinate.intf.RedisCommands;
import com.vellelia.distro.tech.yigosupport.extension.coordinate.intf.RedisFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedisLeaderStatusDetector implements ILeaderStatusDetector {

    static final Logger log = LoggerFactory.getLogger(RedisLeaderStatusDetector.class);

    private final RedisFactory factory;

    private final ScheduledExecutorService executor;

    /**
     * This id is the value written under each key, so comparing it with the stored value tells
     * whether this process holds the lead.
     */
    final String instanceId = ProcessInstanceUtil.getInstanceId();

    private final Map<String, LeaderStatus> leaderStatusMap = new HashMap<>();

    public RedisLeaderStatusDetector(RedisFactory factory) {
        // One daemon thread runs the tasks of all tags in turn and does not keep the JVM alive.
        this(factory, Executors.newSingleThreadScheduledExecutor(r -> {
            Thread th = new Thread(r);
            th.setDaemon(true);
            th.setName(RedisLeaderStatusDetector.class.getName());
            th.setUncaughtExceptionHandler((t, e) -> e.printStackTrace());
            return th;
        }));
    }


    public RedisLeaderStatusDetector(RedisFactory factory, ScheduledExecutorService executor) {
        this.factory = factory;
        this.executor = executor;
    }

    @Override
    public boolean isLeader(String tag) {
        return findStatus(tag).isLeader();
    }

    @Override
    public void register(String tag, LeaderStatusConfig config) {
        if (leaderStatusMap.containsKey(tag)) {
            throw new IllegalArgumentException("重复注册的业务标识: " + tag);
        }
        LeaderStatus status = new LeaderStatus(tag, config);
        leaderStatusMap.put(tag, status);
        // The first run starts immediately; every later run is scheduled by the task itself.
        executor.submit(status);
    }

    private LeaderStatus findStatus(String tag) {
        LeaderStatus status = leaderStatusMap.getOrDefault(tag, null);
        if (status == null) {
            throw new IllegalArgumentException(String.format("不存在的主节点状态标签 %s", tag));
        }
        return status;
    }


    private class LeaderStatus implements Runnable {

        /**
         * Zero means follower. A positive value counts the rounds held as leader, starting at 1 on
         * winning.
         */
        private int leaderRound;

        private boolean releaseLeader = false;

        private Future future;

        final String key;

        final int heartbeatSecond;

        final long maxHeartbeatCount;

        final int retryCount;

        final int sleepSecondAfterError;

        private LeaderStatus(String key, LeaderStatusConfig config) {
            checkParam(config);
            this.key = key;
            this.heartbeatSecond = config.getHeartbeatSecond();
            this.maxHeartbeatCount = config.getMaxHeartbeatCount();
            this.retryCount = config.getRetryCount();
            this.sleepSecondAfterError = config.getSleepSecondAfterError();
        }

        /**
         * Mutates the caller's config before the constructor reads it, so the defaults take
         * effect. For example, heartbeat 10, retry 0 and sleep 0 become retry 1 and sleep 10. A
         * max count of zero or less means unlimited renewals.
         */
        private void checkParam(LeaderStatusConfig config) {
            if (config.getHeartbeatSecond() <= 0) {
                throw new IllegalArgumentException("心跳秒数不能小于等于0!");
            }
            if (config.getMaxHeartbeatCount() <= 0) {
                config.setMaxHeartbeatCount(Long.MAX_VALUE);
            }
            if (config.getRetryCount() <= 0) {
                config.setRetryCount(1);
            }
            if (config.getSleepSecondAfterError() <= 0) {
                config.setSleepSecondAfterError(config.getHeartbeatSecond());
            }
        }

        @Override
        public synchronized void run() {
            // Tries up to retryCount times back to back. The first non-negative result schedules
            // the next run. If every attempt fails, the task waits sleepSecondAfterError seconds.
            for (int i = 0; i < retryCount; i++) {
                long second = 0;
                try {
                    second = runForSecond();
                } catch (Exception e) {
                    second = -1;
                    log.warn("节点状态更新失败!", e);
                }
                // A negative value returned by the Redis lookup is handled the same way as an
                // exception, so it leads to a retry.
                if (second >= 0) {
                    log.debug("准备 {} 秒后更新节点状态...", second);
                    this.future = executor.schedule(this, second, TimeUnit.SECONDS);
                    return;
                }
                if (i + 1 < retryCount) {
                    log.warn("[{}节点] instanceId={} 更新节点状态异常,准备第 {} 次重试...", isLeader() ? "主" : "从", instanceId, i + 1);
                }
            }
            log.warn("[{}节点] instanceId={} 更新节点状态异常,准备睡眠 {} 秒后重试...", isLeader() ? "主" : "从", instanceId, sleepSecondAfterError);
            this.future = executor.schedule(this, sleepSecondAfterError, TimeUnit.SECONDS);
        }

        private long runForSecond() {
            try (RedisCommands redis = factory.getRedis()) {
                if (isLeader()) {
                    if (instanceId.equals(redis.get(key))) {
                        // With maxHeartbeatCount 3, renewals happen at rounds 1, 2 and 3. At round
                        // 4 renewal stops and the key is left to expire. The process still counts
                        // as leader until the key holds another value.
                        if (!releaseLeader && leaderRound <= maxHeartbeatCount) {
                            // 主节点继续发送心跳
                            log.debug("[主节点] instanceId={} 第 {} 次发送心跳!", instanceId, leaderRound);
                            redis.expire(key, heartbeatSecond);
                            leaderRound++;
                            // Renews at half the expiry. A heartbeat of 10 reruns every 5 seconds,
                            // well before the 10-second expiry. Integer division turns a heartbeat
                            // of 1 into 0, which reruns at once.
                            return heartbeatSecond / 2;
                        } else {
                            // 停止续期,等待主节点过期
                            log.debug("[主节点] instanceId={} 准备释放主节点...", instanceId);
                            leaderRound++;
                            return redis.ttl(key);
                        }
                    } else {
                        // 主节点变为从节点
                        log.debug("[主节点] instanceId={} 成为 [从节点]!", instanceId);
                        // Resetting the round makes isLeader false and clears the release flag for
                        // any later term.
                        leaderRound = 0;
                        releaseLeader = false;
                        return redis.ttl(key);
                    }
                } else {
                    // 从节点尝试成为主节点
                    redis.setNxEx(key, instanceId, heartbeatSecond);
                    if (instanceId.equals(redis.get(key))) {
                        // 从节点变为主节点,计数
                        log.debug("[从节点] instanceId={} 成为 [主节点]!", instanceId);
                        leaderRound++;
                        return heartbeatSecond / 2;
                    } else {
                        // 从节点,且未抢占到主节点,继续等待
                        log.debug("[从节点] instanceId={} 开始等待主节点失效...", instanceId);
                        return redis.ttl(key);
                    }
                }
            } catch (Exception e) {
                // Wrapping makes run treat any Redis failure as a failed attempt. The connection
                // is closed after every run.
                throw new RuntimeException(e);
            }
        }

        /**
         * Synchronized with run, so it waits for a run that is in progress and sees the round
         * written on the scheduler thread.
         */
        public synchronized boolean isLeader() {
            return leaderRound > 0;
        }

        public synchronized void releaseLeader() {
            releaseLeader = true;
        }
    }
}
