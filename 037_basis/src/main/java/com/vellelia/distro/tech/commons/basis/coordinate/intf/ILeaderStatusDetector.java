/*
 * Answers whether this node leads for a key, after that key is registered with its config.
 */
package com.vellelia.distro.tech.commons.basis.coordinate.intf;

import com.vellelia.distro.tech.commons.basis.coordinate.struct.LeaderStatusConfig;

public interface ILeaderStatusDetector {
	
	boolean isLeader(String key);
	
	void register(String key, LeaderStatusConfig leaderStatusConfig);
	
}
