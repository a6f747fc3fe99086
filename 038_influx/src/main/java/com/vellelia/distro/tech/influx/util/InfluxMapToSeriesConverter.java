package com.vellelia.distro.tech.influx.util;

import java.util.Map;

import org.influxdb.dto.BatchPoints;

/**
 * 将字段 Map 转为指定 measurement 的数据点, 加入 BatchPoints
 */
public class InfluxMapToSeriesConverter {

	private final String measureName;
	private final BatchPoints batchPoints;

	public InfluxMapToSeriesConverter(String measureName, BatchPoints batchPoints) {
		this.measureName = measureName;
		this.batchPoints = batchPoints;
	}

	/**
	 * Adds one point of the measurement, stamped now, holding the map as its fields, and returns
	 * the batch.
	 */
	public BatchPoints convertToBatchPoints(Map<String, Object> fieldsMap) {
		batchPoints.point(PointsUtils.createPoint(measureName, fieldsMap));
		return batchPoints;
	}
}
