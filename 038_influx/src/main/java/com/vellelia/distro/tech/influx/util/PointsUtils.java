package com.vellelia.distro.tech.influx.util;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.influxdb.dto.BatchPoints;
import org.influxdb.dto.Point;

public class PointsUtils {
	/**
	 * Stamps the point with the current wall-clock time in milliseconds.
	 */
	public static Point createPoint(String measurement, Map<String, Object> pointFields) {
		return createPoint(measurement, System.currentTimeMillis(), TimeUnit.MILLISECONDS, pointFields);
	}

	/**
	 * 
	 * @param measurement
	 * @param timeToSet:                 decides the time to be set for the data
	 *                                   point
	 * @param pointTimeUnit:             A TimeUnit determining the unit of the
	 *                                   timeToSet argument. For example
	 *                                   milliseconds or nanoseconds.
	 * @param pointFields                : The dataType of the specified fields
	 *                                   must correspond to dataType of actual
	 *                                   data.
	 * @return the built point
	 */
	public static Point createPoint(String measurement, long timeToSet, TimeUnit pointTimeUnit,
			Map<String, Object> pointFields) {

		return Point.measurement(measurement).time(timeToSet, pointTimeUnit).fields(pointFields).build();
	}

	/**
	 * Builds a batch for the given database and retention policy with no batch-level tag.
	 */
	public static BatchPoints buildBatchPoints(String dbName, String rpName) {
		return buildBatchPoints(dbName, rpName, null, null);
	}

	/**
	 * The tag is skipped only when both name and value are blank. Both null gives an untagged
	 * batch, which the two-argument overload relies on.
	 */
	public static BatchPoints buildBatchPoints(String dbName, String rpName, String tagName, String tagValue) {
		BatchPoints batchPoints = null;
		if (StringUtils.isBlank(tagName) && StringUtils.isBlank(tagValue)) {
			batchPoints = BatchPoints.database(dbName).retentionPolicy(rpName).build();
		} else {
			batchPoints = BatchPoints.database(dbName).tag(tagName, tagValue).retentionPolicy(rpName).build();
		}
		return batchPoints;
	}

}
