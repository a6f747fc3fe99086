/*
 * Settings holder that exposes connection details through the InfluxDbConfig getters and adds an
 * enable switch and a nested batch section. Every field has a setter, so the whole tree can be
 * filled by property binding. The batch section starts as a default instance, so its values can be
 * read even when none are configured.
 */
package com.vellelia.distro.tech.influx.config;

/**
 * Bindable InfluxDB settings: connection, database and batch writing. Each user gives its own
 * default connName, since InfluxDbUtils caches one connection per name.
 */
public class BasicInfluxDbConfig implements InfluxDbConfig {
	/**
	 * Defaults to false when not configured.
	 */
	private boolean enable;
	private String url;
	private String user;
	private String password;
	private String database;
	private String connName;
	/**
	 * Created eagerly, so getBatchConfig returns the defaults below until setBatchConfig replaces
	 * it.
	 */
	private BatchConfig batchConfig = new BatchConfig();

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	@Override
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	@Override
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public String getDatabase() {
		return database;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	@Override
	public String getConnName() {
		return connName;
	}

	public void setConnName(String connName) {
		this.connName = connName;
	}

	public BatchConfig getBatchConfig() {
		return batchConfig;
	}

	public void setBatchConfig(BatchConfig batchConfig) {
		this.batchConfig = batchConfig;
	}

	/**
	 * Points are flushed after "actions" points or "flushDuration" milliseconds.
	 */
	public static class BatchConfig {
		/**
		 * Batching is off by default, even though the size and time limits have defaults.
		 */
		private boolean enable;
		/**
		 * 1000 points per flush unless configured otherwise.
		 */
		private int actions = 1000;
		/**
		 * 1000 ms unless configured otherwise; as an int of milliseconds, it can reach at most
		 * about 24.8 days.
		 */
		private int flushDuration = 1000;

		public boolean isEnable() {
			return enable;
		}

		public void setEnable(boolean enable) {
			this.enable = enable;
		}

		public int getActions() {
			return actions;
		}

		public void setActions(int actions) {
			this.actions = actions;
		}

		public int getFlushDuration() {
			return flushDuration;
		}

		public void setFlushDuration(int flushDuration) {
			this.flushDuration = flushDuration;
		}
	}
}
