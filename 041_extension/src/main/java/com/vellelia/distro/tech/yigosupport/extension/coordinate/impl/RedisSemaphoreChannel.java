/*
 * Carries Semaphore messages between processes over Redis publish/subscribe. doSend publishes each
 * semaphore as JSON on a channel made of the prefix plus its key. A consumer pattern-subscribes to
 * every channel with that prefix and passes each decoded message to the event bus. The consumer
 * starts on its own daemon thread in the constructor. When the subscription ends or fails, it
 * reschedules itself 3 seconds later, so listening resumes.
 */
package com.vellelia.distro.tech.yigosupport.extension.coordinate.impl;

import com.vellelia.distro.tech.commons.basis.coordinate.SemaphoreEventBus;
import com.vellelia.distro.tech.commons.basis.coordinate.intf.ISemaphoreChannel;
import com.vellelia.distro.tech.commons.basis.coordinate.struct.Semaphore;
import com.vellelia.distro.tech.yigosupport.extension.coordinate.intf.RedisCommands;
import com.vellelia.distro.tech.yigosupport.extension.coordinate.intf.RedisFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisPubSub;

public class RedisSemaphoreChannel implements ISemaphoreChannel {

    private static final String CHANNEL_PREFIX = "YIGO_SEMAPHORE.";

    /**
     * Must match every channel built from CHANNEL_PREFIX. For example, key "a" is published on
     * "YIGO_SEMAPHORE.a", which this pattern covers.
     */
    private static final String CHANNEL_PATTERN = "YIGO_SEMAPHORE.*";

    private static final Logger log = LoggerFactory.getLogger(RedisSemaphoreChannel.class);

    private final RedisFactory factory;

    private final RedisConsumer consumer;

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread th = new Thread(r);
        th.setDaemon(true);
        th.setName(RedisSemaphoreChannel.class.getSimpleName() + "." + CHANNEL_PREFIX);
        return th;
    });

    private final SemaphoreEventBus eventBus;

    public RedisSemaphoreChannel(SemaphoreEventBus eventBus, RedisFactory factory) {
        this.eventBus = eventBus;
        this.factory = factory;
        this.consumer = new RedisConsumer(factory);
        executor.execute(this.consumer);
    }

    /**
     * 发送消息
     *
     * @param semaphore 单条消息
     */
    public void doSend(Semaphore semaphore) {
        try (RedisCommands cmd = factory.getRedis()) {
            // Each send borrows its own connection, separate from the one held by the blocking
            // subscriber, and closes it afterwards.
            cmd.publish(CHANNEL_PREFIX + semaphore.key, semaphore.toJSONString());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private class RedisConsumer extends JedisPubSub implements Runnable {

        private final RedisFactory factory;

        private RedisConsumer(RedisFactory factory) {
            this.factory = factory;
        }

        @Override
        public void onPSubscribe(String pattern, int subscribedChannels) {
            super.onPSubscribe(pattern, subscribedChannels);
            log.info("信号量监听成功!");
        }

        @Override
        public void onPMessage(String pattern, String channel, String message) {
            super.onPMessage(pattern, channel, message);
            try {
                String key = channel.substring(CHANNEL_PREFIX.length());
                // The semaphore is rebuilt from the JSON body alone, not from the channel name.
                Semaphore semaphore = Semaphore.fromJSONString(message);
                eventBus.onReceiver(semaphore);
            } catch (Exception e) {
                // A bad message is logged and dropped, so one failure does not end the
                // subscription.
                log.warn(String.format("信号量[%s] 处理失败! message= %s ", channel, message), e);
            }
        }

        @Override
        public void onPUnsubscribe(String pattern, int subscribedChannels) {
            super.onPUnsubscribe(pattern, subscribedChannels);
            log.warn("信号量监听被取消!");
        }

        @Override
        public void run() {
            log.info("开始监听信号量...");
            try (RedisCommands commands = factory.getRedis()) {
                // Blocks this thread for as long as the subscription lasts.
                commands.psubscribe(this, CHANNEL_PATTERN);
            } catch (Exception e) {
                log.warn("信号量监听异常中断", e);
            }
            log.warn("信号量监听,重试中...");
            // Reached both on a normal end and on an error. The single-thread executor means only
            // one listener loop exists at a time.
            RedisSemaphoreChannel.this.executor.schedule(this, 3, TimeUnit.SECONDS);
        }
    }
}
