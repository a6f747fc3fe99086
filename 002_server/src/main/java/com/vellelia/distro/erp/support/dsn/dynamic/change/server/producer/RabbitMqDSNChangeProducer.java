/*
 * Publishes a MultiDSNConfig change as a JSON string to a RabbitMQ exchange. It is selected when
 * distro.dsn.dynamic.change.primary is rabbitmq, and the exchange name comes from
 * distro.dsn.dynamic.change.rabbitmq.exchange_name.
 */
package com.vellelia.distro.erp.support.dsn.dynamic.change.server.producer;

import com.alibaba.fastjson.JSON;
import com.vellelia.distro.erp.support.dsn.dynamic.change.commons.api.IDSNChangeProducer;
import com.vellelia.distro.erp.support.dsn.dynamic.change.commons.config.MultiDSNConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * 基于rabbitmq动态多数据源切换生产者
 *
 */
@Component
@ConditionalOnProperty(name = "distro.dsn.dynamic.change.primary",havingValue = "rabbitmq")
public class RabbitMqDSNChangeProducer implements IDSNChangeProducer {

    private static final Logger logger = LoggerFactory.getLogger(RabbitMqDSNChangeProducer.class);

    @Autowired
    private RabbitTemplate rabbitTemplate;

    @Value("${distro.dsn.dynamic.change.rabbitmq.exchange_name}")
    private String exchangeName;

    @Override
    public boolean sendMsg(MultiDSNConfig multiDSNConfig){
        String message = JSON.toJSONString(multiDSNConfig);
        // Sends with an empty routing key, so delivery depends on the exchange type and its
        // bindings.
        rabbitTemplate.convertAndSend(exchangeName,"",message);
        logger.info("发送消息成功! exchange:" + exchangeName + ",message:" + message );
        // True only means convertAndSend returned without throwing. A send failure surfaces as an
        // exception from this method, not as false.
        return true;
    }
}
