/*
 * Supplies sync settings, reading each one from the Spring Environment on first use through
 * SpringContextUtil and caching it. DataSyncUtil.loadAddressSet expands the address strings into
 * sets. Each set is built lazily: setting a new address clears its cached set, so the next set
 * getter reloads it. The defaults are a local address for both directions and 5 for the failure
 * cap.
 */
package com.vellelia.distro.prod.datasync.config;

import com.vellelia.distro.prod.datasync.SpringContextUtil;
import com.vellelia.distro.prod.datasync.util.DataSyncUtil;

import java.util.Set;

import org.springframework.context.annotation.Configuration;

@Configuration
public class DataSyncConfig {
	private String targetAddress;
	private Set<String> targetAddressSet;

	private String sourceAddress;
	private Set<String> sourceAddressSet;

	private Integer failureCount;

	public String getTargetAddress() {
		if (targetAddress == null) {
			setTargetAddress(SpringContextUtil.getEnvironment().getProperty("vellelia.datasync.cfg.targetAddress", "http://127.0.0.1:8089/yigo"));
		}
		return targetAddress;
	}

	public void setTargetAddress(String targetAddress) {
		// Clearing here keeps the set in step with the new address; setTargetAddressSet can still
		// override the set directly until the address changes again.
		this.targetAddressSet = null;
		this.targetAddress = targetAddress;
	}

	public Set<String> getTargetAddressSet() {
		if (targetAddressSet == null) {
			targetAddressSet = DataSyncUtil.loadAddressSet(getTargetAddress());
		}
		return targetAddressSet;
	}

	public void setTargetAddressSet(Set<String> targetAddressSet) {
		this.targetAddressSet = targetAddressSet;
	}

	public String getSourceAddress() {
		if (sourceAddress == null) {
			setSourceAddress(SpringContextUtil.getEnvironment().getProperty("vellelia.datasync.cfg.sourceAddress", "http://127.0.0.1:8089/yigo"));
		}
		return sourceAddress;
	}

	public void setSourceAddress(String sourceAddress) {
		// Same rule as for the target address: the source set is rebuilt from the new address on
		// next use.
		this.sourceAddressSet = null;
		this.sourceAddress = sourceAddress;
	}

	public Set<String> getSourceAddressSet() {
		if (sourceAddressSet == null) {
			sourceAddressSet = DataSyncUtil.loadAddressSet(getSourceAddress());
		}
		return sourceAddressSet;
	}

	public void setSourceAddressSet(Set<String> sourceAddressSet) {
		this.sourceAddressSet = sourceAddressSet;
	}

	public Integer getFailureCount() {
		if (failureCount == null) {
			// Becomes failureMax in SendDataUtil, where rows whose failureCount has reached this
			// value are no longer queried.
			failureCount = SpringContextUtil.getEnvironment().getProperty("vellelia.datasync.cfg.failureCount",Integer.class,5);
		}
		return failureCount;
	}

	public void setFailureCount(Integer failureCount) {
		this.failureCount = failureCount;
	}
}
