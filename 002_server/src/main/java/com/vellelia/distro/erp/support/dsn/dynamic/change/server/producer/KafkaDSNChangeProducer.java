/*
 * Publishes a MultiDSNConfig change as a JSON string to a Kafka topic, then blocks until the send
 * completes and reports the outcome as a boolean. It is active only when
 * distro.dsn.dynamic.change.primary is kafka, and the topic comes from spring.kafka.topic. A
 * callback does the logging, while the return value comes from waiting on the same future.
 */
package com.vellelia.distro.erp.support.dsn.dynamic.change.server.producer;

import com.alibaba.fastjson.JSON;
import com.vellelia.distro.erp.support.dsn.dynamic.change.commons.api.IDSNChangeProducer;
import com.vellelia.distro.erp.support.dsn.dynamic.change.commons.config.MultiDSNConfig;

import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.support.SendResult;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.util.concurrent.ListenableFutureCallback;

/**
 * Kafka动态多数据源生产者类
 *
 */
@Component
@ConditionalOnProperty(name = "distro.dsn.dynamic.change.primary",havingValue = "kafka")
public class KafkaDSNChangeProducer implements IDSNChangeProducer {

    private static final Logger logger = LoggerFactory.getLogger(KafkaDSNChangeProducer.class);

    @Autowired
    private KafkaTemplate<Object,Object> kafkaTemplate;
    /**
     * The placeholder has no default, so this bean cannot be created unless spring.kafka.topic is
     * set.
     */
    @Value("${spring.kafka.topic}")
	private String topic;

    @Override
    public boolean sendMsg(MultiDSNConfig multiDSNConfig){
        // Serialises the whole config with fastjson and sends it to the topic as the value,
        // without a key.
        ListenableFuture<SendResult<Object,Object>> future = kafkaTemplate.send(topic, JSON.toJSONString(multiDSNConfig));
        // The callback only logs and has no effect on the value returned.
        future.addCallback(new ListenableFutureCallback<SendResult<Object,Object>>() {
            @Override
            public void onFailure(Throwable throwable) {
                logger.error(topic + "-生产者发送消息失败" + throwable.getMessage(), throwable);
            }

            @Override
            public void onSuccess(@Nullable SendResult<Object,Object> stringObjectSendResult) {
                logger.info(topic + "-生产者发送消息成功" + stringObjectSendResult.toString());
            }
        });
        try {
            // The blocking get makes the asynchronous send synchronous: the method reaches true
            // only after the send has completed successfully.
            future.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that callers further up the stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
            logger.error(topic + "-生产者发送消息被中断", e);
            return false;
        } catch (ExecutionException e) {
            // A failed send is already logged by onFailure, so this branch only reports false.
            return false;
        }
        return true;
    }
}
