// Stand-in for the Yigo platform's schedule job entry of the Enhance: a DefaultScheduleJob class run on a cron
// expression (Quartz syntax) with string parameters.
package com.vellelia.yigo.meta.enhance;

import java.util.LinkedHashMap;
import java.util.Map;

public class MetaScheduleJob {

	private String key;

	private String impl;

	private String cron;

	private boolean enable = true;

	private final Map<String, Object> paras = new LinkedHashMap<String, Object>();

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getImpl() {
		return impl;
	}

	public void setImpl(String impl) {
		this.impl = impl;
	}

	public String getCron() {
		return cron;
	}

	public void setCron(String cron) {
		this.cron = cron;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public Map<String, Object> getParas() {
		return paras;
	}
}
