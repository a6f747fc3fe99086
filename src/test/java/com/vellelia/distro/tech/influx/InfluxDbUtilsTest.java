/*
 * Round-trips data through a live InfluxDB 1.x: registers a named connection with InfluxDbUtils,
 * creates a uniquely named database and a retention policy, writes one single point and one batch
 * into that policy, queries both back and drops the database. Later calls find the connection by
 * the name foundation-test given in the config, so buildInfluxDB has to run first.
 */
package com.vellelia.distro.tech.influx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vellelia.distro.tech.influx.config.InfluxDbConfig;
import com.vellelia.distro.tech.influx.util.InfluxDbUtils;
import com.vellelia.distro.tech.influx.util.PointsUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.influxdb.dto.BatchPoints;
import org.influxdb.dto.QueryResult;
import org.junit.jupiter.api.Test;

/**
 * 038: against the InfluxDB 1.x that .ci/run starts on 127.0.0.1:8086.
 */
class InfluxDbUtilsTest {

	@Test
	void writesAPointAndABatchAndQueriesThemBack() {
		// The millisecond suffix keeps repeated runs from sharing a database.
		String db = "foundation_test_" + System.currentTimeMillis();
		InfluxDbUtils.buildInfluxDB(new InfluxDbConfig() {
			public String getUser() {
				return "test";
			}

			public String getPassword() {
				return "test";
			}

			public String getDatabase() {
				return db;
			}

			public String getUrl() {
				// The influx.url system property overrides the local default address.
				return System.getProperty("influx.url", "http://127.0.0.1:8086");
			}

			public String getConnName() {
				return "foundation-test";
			}
		});
		InfluxDbUtils.createDatabase("foundation-test", db);
		InfluxDbUtils.createRentenPolicy("foundation-test", db, "rp_week", "7d", "1d", true);
		try {
			Map<String, Object> fields = new HashMap<>();
			fields.put("OPERATOR", "u1");
			fields.put("COST", 5L);
			// Dated a minute back, which puts this row ahead of the batch's row in the
			// time-ordered result.
			InfluxDbUtils.insert("foundation-test", db, "rp_week", PointsUtils.createPoint("access", System.currentTimeMillis() - 60000,
					java.util.concurrent.TimeUnit.MILLISECONDS, fields));
			// The same map is reused, so the batch row carries u2 together with the same COST of
			// 5.
			fields.put("OPERATOR", "u2");
			BatchPoints batch = PointsUtils.buildBatchPoints(db, "rp_week");
			InfluxDbUtils.insert("foundation-test", "access", batch, fields);

			QueryResult result = InfluxDbUtils.query("foundation-test", "SELECT OPERATOR, COST FROM rp_week.access", db);
			List<List<Object>> rows = result.getResults().get(0).getSeries().get(0).getValues();
			assertEquals(2, rows.size());
			assertEquals("u1", rows.get(0).get(1));
			assertEquals("u2", rows.get(1).get(1));
			// The columns are time, OPERATOR and COST; the integer 5 comes back from the query as
			// the double 5.0.
			assertEquals(5.0, rows.get(1).get(2));
		} finally {
			// Runs even when an assertion fails, so the test database never stays behind.
			InfluxDbUtils.deleteDatabase("foundation-test", db);
		}
	}
}
