/*
 * Keeps one shared InfluxDB client per connection name in a static map and sends each database,
 * retention-policy, write and query call to the client stored under that name. buildInfluxDB must
 * run first for a name, since the other methods look the client up and throw a
 * NullPointerException when the name is not registered. Clients are reused, so the selected
 * database and batching stay in effect for all later callers.
 */
package com.vellelia.distro.tech.influx.util;

import com.vellelia.distro.tech.influx.config.InfluxDbConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBFactory;
import org.influxdb.dto.BatchPoints;
import org.influxdb.dto.Point;
import org.influxdb.dto.Query;
import org.influxdb.dto.QueryResult;

public class InfluxDbUtils {
	/**
	 * Keyed by connection name. Nothing here removes an entry.
	 */
	private static Map<String, InfluxDB> influxDBMap = Collections.synchronizedMap(new HashMap<>());

	public static InfluxDB buildInfluxDB(InfluxDbConfig influxDbConfig) {
		return getInfluxDB(influxDbConfig.getUrl(), influxDbConfig.getUser(), influxDbConfig.getPassword(),
				influxDbConfig.getConnName());
	}

	/**
	 * Synchronized on the class so the check and the put act as one step, and two concurrent first
	 * calls for a name cannot create two clients. A later call with an existing connName returns
	 * the stored client and ignores url, user and password.
	 */
	private static synchronized InfluxDB getInfluxDB(final String url, final String user, final String password,
			final String connName) {
		if (null == influxDBMap.get(connName)) {
			InfluxDB influxDB = InfluxDBFactory.connect(url, user, password);
			influxDBMap.put(connName, influxDB);
			return influxDB;
		} else {
			return influxDBMap.get(connName);
		}
	}

	public static void createDatabase(String connName, String dbName) {
		InfluxDB influxDB = influxDBMap.get(connName);
		influxDB.createDatabase(dbName);
		// Makes the new database the client's default, so later writes without an explicit
		// database go to it.
		influxDB.setDatabase(dbName);
	}

	public static void selectDatabase(String connName, String dbName) {
		InfluxDB influxDB = influxDBMap.get(connName);
		influxDB.setDatabase(dbName);
	}

	public static void createRentenPolicy(String connName, String dbName, String rpName, String duration,
			String shardDuration, boolean isDefalut) {
		InfluxDB influxDB = influxDBMap.get(connName);
		// Replication factor is fixed at 1.
		influxDB.createRetentionPolicy(rpName, dbName, duration, shardDuration, 1, isDefalut);
	}

	public static void insert(String connName, String mearsureName, BatchPoints batchPoints,
			Map<String, Object> fieldsMap) {
		InfluxDB influxDB = influxDBMap.get(connName);
		InfluxMapToSeriesConverter converter = new InfluxMapToSeriesConverter(mearsureName, batchPoints);
		// The converter turns the fields into points, and the two-argument insert writes them as
		// one batch.
		BatchPoints bpoints = converter.convertToBatchPoints(fieldsMap);
		insert(connName, bpoints);
	}

	public static void insert(String connName, BatchPoints batchPoints) {
		InfluxDB influxDB = influxDBMap.get(connName);
		influxDB.write(batchPoints);
	}

	public static void insert(String connName, String dbName, String rpName, Point point) {
		InfluxDB influxDB = influxDBMap.get(connName);
		influxDB.write(dbName, rpName, point);
	}

	public static void insert(String connName, Point point) {
		InfluxDB influxDB = influxDBMap.get(connName);
		influxDB.write(point);
	}

	public static QueryResult query(String connName, String sql, String dbName) {
		Query query = new Query(sql, dbName);
		InfluxDB influxDB = influxDBMap.get(connName);
		return influxDB.query(query);
	}

	public static void deleteDatabase(String connName, String databaseName) {
		InfluxDB influxDB = influxDBMap.get(connName);
		influxDB.deleteDatabase(databaseName);
	}

	public static void dropRetentionPolicy(String connName, String dbName, String rpName) {
		InfluxDB influxDB = influxDBMap.get(connName);
		influxDB.dropRetentionPolicy(rpName, dbName);
	}

	public static void deleteData(String connName, String sql, String dbName) {
		InfluxDB influxDB = influxDBMap.get(connName);
		// The statement runs as an ordinary query, and its result is discarded.
		influxDB.query(new Query(sql, dbName));
	}

	public static void enableBatch(String connName, int actions, int flushDuration) {
		InfluxDB influxDB = influxDBMap.get(connName);
		// flushDuration is in milliseconds. For example, actions 1000 and flushDuration 100 flush
		// after 1000 points or after 100 ms, whichever comes first.
		influxDB.enableBatch(actions, flushDuration, TimeUnit.MILLISECONDS);
	}

}
