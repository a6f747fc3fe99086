/*
 * Answers leadership queries for a single process: a key counts as led here only after it has been
 * registered, and stays so for the life of the object.
 */
package com.vellelia.distro.tech.commons.basis.coordinate.impl;

import com.vellelia.distro.tech.commons.basis.coordinate.intf.ILeaderStatusDetector;
import com.vellelia.distro.tech.commons.basis.coordinate.struct.LeaderStatusConfig;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 单节点实现: 本进程是每个已注册标识的主节点
 */
public class SimpleLeaderStatusDetector implements ILeaderStatusDetector {

	/**
	 * A concurrent set, so register and isLeader may be called from different threads.
	 */
	private final Set<String> keys = ConcurrentHashMap.newKeySet();

	@Override
	public boolean isLeader(String key) {
		return keys.contains(key);
	}

	@Override
	public void register(String key, LeaderStatusConfig leaderStatusConfig) {
		// The config argument is not stored; only the key matters.
		keys.add(key);
	}
}
