/*
 * Lets an implementing object return an InstanceNode tree when asked through a single getter.
 */
package com.vellelia.distro.tech.commons.basis.trace.intf;

import com.vellelia.distro.tech.commons.basis.data.InstanceNode;

/**
 * 内部提供{@link InstanceNode}树
 *
 */
public interface InstanceInspectable {

	InstanceNode getInstanceInspectInfo();

}
