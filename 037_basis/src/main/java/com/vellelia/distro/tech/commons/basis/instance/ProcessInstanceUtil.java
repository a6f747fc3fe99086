/*
 * Static access to process identity: instance IDs come from a replaceable provider, while the OS
 * process ID is read once from the runtime MXBean and memoized.
 */
package com.vellelia.distro.tech.commons.basis.instance;

import com.vellelia.distro.tech.commons.basis.instance.impl.DefaultProcessInstanceProvider;

import java.lang.management.ManagementFactory;

import org.apache.commons.lang3.StringUtils;

public class ProcessInstanceUtil {

	private static IProcessInstanceProvider processInstanceProvider = new DefaultProcessInstanceProvider();
	private static String processId;

	/**
	 * Replaces the provider used by every later getInstanceId call.
	 */
	public static void setProcessInstanceProvider(IProcessInstanceProvider processInstanceProvider) {
		ProcessInstanceUtil.processInstanceProvider = processInstanceProvider;
	}

	public static String getInstanceId() {
		return processInstanceProvider.getInstanceId();
	}

	public static String getProcessId() {
		if (StringUtils.isNotBlank(processId)) {
			return processId;
		}
		String runtimeName = ManagementFactory.getRuntimeMXBean().getName();
		// Relies on the runtime name having the form pid@host, e.g. "4711@node1" yields "4711".
		String pid = runtimeName.substring(0, runtimeName.indexOf("@"));
		processId = pid;
		return processId;
	}

}
