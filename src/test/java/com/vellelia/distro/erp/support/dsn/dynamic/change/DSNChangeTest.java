/*
 * The tests run in @Order sequence because each step depends on state left by the one before. The
 * routes are empty only until step 3 changes the configuration, and steps 4 and 5 publish the
 * configuration that step 3 stored. The broker steps replace the global producer and changer
 * registers through a throwaway context and put the captured ones back in finally, so later steps
 * and the running program keep the local producer.
 */
package com.vellelia.distro.erp.support.dsn.dynamic.change;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.vellelia.app.AbstractAppTest;
import com.vellelia.app.AppTestSupport;
import com.vellelia.distro.erp.support.dsn.dynamic.change.commons.api.IDSNChangeProducer;
import com.vellelia.distro.erp.support.dsn.dynamic.change.commons.api.IDSNChanger;
import com.vellelia.distro.erp.support.dsn.dynamic.change.commons.config.MultiDSNConfigManager;
import com.vellelia.distro.erp.support.dsn.dynamic.change.commons.register.DSNChangeProducerRegister;
import com.vellelia.distro.erp.support.dsn.dynamic.change.commons.register.DSNChangeRegister;
import com.vellelia.distro.erp.support.dsn.dynamic.change.server.DSNChangeProducerConfiguration;
import com.vellelia.yes.mid.connection.DSNManager;
import com.vellelia.yigo.mid.connection.IDBManager;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.FanoutExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.amqp.RabbitAutoConfiguration;
import org.springframework.boot.autoconfigure.kafka.KafkaAutoConfiguration;
import org.springframework.boot.test.util.TestPropertyValues;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.utils.KafkaTestUtils;

/**
 * The YBS_DSNChange form filled at start from MultiDSN.yml, the ext service
 * DSNChange_DSNChangeService, the change applied to the platform's DSN settings by the default
 * (local) producer, the multiDSNConfig routes, then the kafka and rabbitmq producers. The test run's
 * context keeps primary=local; each broker producer is built as the program builds it
 * (DSNChangeProducerConfiguration with primary=kafka|rabbitmq) in a small context of its own, which
 * registers it, and the program's producer and changer are put back afterwards.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DSNChangeTest extends AbstractAppTest {

	@Autowired
	private JdbcTemplate jdbc;

	/**
	 * The name and value pairs are passed on unchanged as /servlet form parameters after the
	 * service name and clientID. A non-200 status fails with the body as the message.
	 */
	private String call(String... nameValues) {
		ResponseEntity<String> resp = AppTestSupport.extService(rest, "DSNChange_DSNChangeService", nameValues);
		assertEquals(200, resp.getStatusCodeValue(), resp.getBody());
		return resp.getBody();
	}

	@Test
	@Order(1)
	void routesAreEmptyBeforeAnyChange() {
		// TestRestTemplate gives null for an empty body, which is what these routes return before
		// any change.
		assertEquals(null, rest.getForObject("/multiDSNConfig/getSignature", String.class));
		assertEquals(null, rest.getForObject("/multiDSNConfig/getMultiDSNConfig", String.class));
	}

	@Test
	@Order(2)
	void startFillsTheFormFromMultiDsnYml() {
		// The document's tables are keyed by table name, and each is an array of rows whose fields
		// sit under values.
		JSONObject tables = JSON.parseObject(call("cmd", "loadMultiDSNInfo")).getJSONObject("tables");
		JSONObject dtl = tables.getJSONArray("YBS_DSNChangeDtl").getJSONObject(0).getJSONObject("values");
		assertEquals("DSN1", dtl.getString("Name"));
		assertEquals("yigo", tables.getJSONArray("YBS_DSNChange").getJSONObject(0).getJSONObject("values").getString("User"));
		assertEquals(2, tables.getJSONArray("YBS_DSNChangeXaConfig").size());
		assertTrue(!tables.containsKey("YBS_GroupKeyItem"));
		// the group keys of a DSN row come with loadGroupItem, on the form's document
		Long head = jdbc.queryForObject("select OID from YBS_DSNChange", Long.class);
		// queryForObject needs exactly one head row and throws otherwise. args is a JSON array
		// holding the first detail row's OID.
		JSONObject withKeys = JSON.parseObject(call("cmd", "loadGroupItem", "formKey", "YBS_DSNChange", "oid",
				String.valueOf(head), "args", JSON.toJSONString(new Object[] { dtl.getLong("OID") })));
		assertEquals("1", withKeys.getJSONObject("tables").getJSONArray("YBS_GroupKeyItem").getJSONObject(0)
				.getJSONObject("values").getString("GroupKey"));
	}

	@Test
	@Order(3)
	void changeIsAppliedToTheDsnAndKeptForTheRoutes() throws Throwable {
		// The detail row is changed in the table itself before the change command. The query below
		// then shows that DSN1 connects to the new database.
		jdbc.update("update YBS_DSNChangeDtl set Url = ? where Name = ?",
				"jdbc:mariadb://localhost:3306/information_schema", "DSN1");
		call("cmd", "changeMultiDsnConfig");

		IDBManager dbm = DSNManager.getInstance().getDBManager("DSN1");
		try {
			assertEquals("information_schema", dbm.execQuery("select database() as db").getString(0, "db"));
		} finally {
			// The connection the query used is closed in finally, also when the assertion fails.
			dbm.getConnection().close();
		}
		String signature = rest.getForObject("/multiDSNConfig/getSignature", String.class);
		// Only the signature's length is checked, and the configuration route must carry the same
		// value.
		assertEquals(32, signature.length());
		JSONObject config = JSON.parseObject(rest.getForObject("/multiDSNConfig/getMultiDSNConfig", String.class));
		assertEquals(signature, config.getString("signature"));
		assertEquals("jdbc:mariadb://localhost:3306/information_schema",
				config.getJSONArray("dsnItems").getJSONObject(0).getString("url"));
		assertEquals("10", config.getJSONArray("extConfigs").getJSONObject(1).getJSONObject("props").getString("maxActive"));
	}

	@Test
	@Order(4)
	void kafkaProducerSendsTheConfigToTheTopic() throws Throwable {
		// Creates one broker with controlled shutdown and one partition for the topic dsn-change.
		// afterPropertiesSet starts it.
		EmbeddedKafkaBroker broker = new EmbeddedKafkaBroker(1, true, 1, "dsn-change");
		broker.afterPropertiesSet();
		try (AnnotationConfigApplicationContext ignored = producerContext(KafkaAutoConfiguration.class,
				"distro.dsn.dynamic.change.primary=kafka", "spring.kafka.topic=dsn-change",
				"spring.kafka.bootstrap-servers=" + broker.getBrokersAsString());
				Consumer<String, String> consumer = new DefaultKafkaConsumerFactory<>(
						KafkaTestUtils.consumerProps("dsn-change-test", "false", broker), new StringDeserializer(),
						new StringDeserializer()).createConsumer()) {
			// Subscribes and waits for partition assignment before the change is sent, so the
			// record is not published before the consumer listens.
			broker.consumeFromAnEmbeddedTopic(consumer, "dsn-change");
			call("cmd", "changeMultiDsnConfig");
			// The record must be exactly the JSON of the configuration the manager now holds.
			// getSingleRecord fails on no record or on more than one.
			assertEquals(JSON.toJSONString(MultiDSNConfigManager.getInstance().getMultiDSNConfig()),
					KafkaTestUtils.getSingleRecord(consumer, "dsn-change").value());
		} finally {
			// The try block has already closed the producer context and the consumer, and the
			// registers are restored before the broker stops.
			restoreProgramRegisters();
			broker.destroy();
		}
	}

	@Test
	@Order(5)
	void rabbitMqProducerSendsTheConfigToTheExchange() throws Throwable {
		try (AnnotationConfigApplicationContext producerCtx = producerContext(RabbitAutoConfiguration.class,
				"distro.dsn.dynamic.change.primary=rabbitmq",
				"distro.dsn.dynamic.change.rabbitmq.exchange_name=amq.fanout", "spring.rabbitmq.host=127.0.0.1")) {
			AmqpAdmin admin = producerCtx.getBean(AmqpAdmin.class);
			// declareQueue() with no name makes a server-named, exclusive, auto-delete queue.
			// Binding it to the fanout exchange gives it a copy of every message published there.
			Queue queue = admin.declareQueue();
			admin.declareBinding(BindingBuilder.bind(queue).to(new FanoutExchange("amq.fanout")));
			call("cmd", "changeMultiDsnConfig");
			// receiveAndConvert waits up to 10000 ms and returns null on timeout, which fails the
			// comparison. A RabbitMQ server must be reachable at 127.0.0.1.
			assertEquals(JSON.toJSONString(MultiDSNConfigManager.getInstance().getMultiDSNConfig()),
					producerCtx.getBean(RabbitTemplate.class).receiveAndConvert(queue.getName(), 10000));
		} finally {
			restoreProgramRegisters();
		}
	}

	/**
	 * These are read when JUnit builds the test instance, before the test method runs. They
	 * therefore hold the program's own producer and changer, not the ones a producer context
	 * registers.
	 */
	private final IDSNChangeProducer programProducer = DSNChangeProducerRegister.getInstance();
	private final IDSNChanger programChanger = DSNChangeRegister.getInstance();

	private void restoreProgramRegisters() {
		DSNChangeProducerRegister.setInstance(programProducer);
		DSNChangeRegister.setInstance(programChanger);
	}

	private static AnnotationConfigApplicationContext producerContext(Class<?> brokerAutoConfiguration,
			String... properties) {
		AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
		// Properties are applied before refresh so that the configuration classes see primary and
		// the broker settings when the beans are created. The caller owns the returned context and
		// must close it.
		TestPropertyValues.of(properties).applyTo(ctx);
		ctx.register(brokerAutoConfiguration, DSNChangeProducerConfiguration.class);
		ctx.refresh();
		return ctx;
	}
}
