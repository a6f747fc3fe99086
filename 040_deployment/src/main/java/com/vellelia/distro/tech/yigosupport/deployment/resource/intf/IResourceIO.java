/*
 * Abstracts a store of named byte resources: listing every name, reading and writing whole
 * contents, resolving a name to a URI, and identifying the store instance.
 */
package com.vellelia.distro.tech.yigosupport.deployment.resource.intf;

import java.io.IOException;
import java.net.URI;
import java.util.List;

/**
 * 资源读写: 资源名为相对资源根的路径, 如 "/OA/Enhance.xml"
 */
public interface IResourceIO {

	/**
	 * 资源根下的全部文件
	 */
	List<String> list() throws IOException;

	/**
	 * 读取资源, 不存在时返回 null
	 */
	byte[] read(String resource) throws IOException;

	void write(String resource, byte[] data) throws IOException;

	URI getURI(String resource) throws IOException;

	String getInstanceId();
}
