/*
 * Builds a leader status detector, and creation may fail.
 */
package com.vellelia.distro.tech.commons.basis.coordinate.intf;

public interface ILeaderStatusDetectorFactory {
	ILeaderStatusDetector create() throws Exception;
}
