/*
 * Node carrying an instance id and a link to its parent.
 */
package com.vellelia.distro.tech.commons.basis.data;

public class InstanceNode {

	private InstanceNode parentNode;

	private String instanceId;

	public InstanceNode(String instancePath, InstanceNode parentNode){
		// The constructor argument named instancePath is stored as the id.
		this.instanceId = instancePath;
		this.parentNode = parentNode;
	}

	public String getInstanceId(){return  instanceId;}

	public InstanceNode getParentNode(){return parentNode;}
}
