/*
 * Immutable key-and-timestamp signal that round-trips through a JSON object with the fields key
 * and time. The time is written by LocalDateTime.toString in ISO-8601 form and read back by
 * LocalDateTime.parse.
 */
package com.vellelia.distro.tech.commons.basis.coordinate.struct;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;

/**
 * 信号量: 按 key 传递的信号, 带产生时间
 */
public class Semaphore {

	private static final String KEY = "key";
	private static final String TIME = "time";

	public final String key;
	public final LocalDateTime time;

	public Semaphore(String key) {
		// Stamps the signal with the local clock when it is constructed.
		this(key, LocalDateTime.now());
	}

	public Semaphore(String key, LocalDateTime time) {
		this.key = key;
		this.time = time;
	}

	public String toJSONString() {
		JSONObject json = new JSONObject();
		json.put(KEY, key);
		json.put(TIME, time.toString());
		return json.toJSONString();
	}

	public static Semaphore fromJSONString(String text) {
		JSONObject json = JSONObject.parseObject(text);
		// A missing or malformed time makes this fail, because LocalDateTime.parse rejects null
		// and unparsable text.
		return new Semaphore(json.getString(KEY), LocalDateTime.parse(json.getString(TIME)));
	}
}
