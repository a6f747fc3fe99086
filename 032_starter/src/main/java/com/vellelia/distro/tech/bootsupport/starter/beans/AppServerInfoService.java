/*
 * Assembles a snapshot of this server for the runtime endpoint. info() collects addresses from
 * every network interface, then the application name, port and context path from the Spring
 * Environment. It adds the build version from the classpath manifest and the instance status from
 * YigoInstanceManager. It adds extra text and the dirty flag from the provider supplied by
 * AppRuntimeInfoProviderFactory. Finally it adds the Yigo version plus request and job counts from
 * SystemInfoService.
 */
package com.vellelia.distro.tech.bootsupport.starter.beans;

import com.vellelia.distro.tech.bootsupport.starter.api.AppRuntimeInfoProvider;
import com.vellelia.distro.tech.bootsupport.starter.info.AppRuntimeInfoProviderFactory;
import com.vellelia.distro.tech.bootsupport.starter.runtime.YigoInstanceManager;
import com.vellelia.distro.tech.bootsupport.starter.runtime.model.InstanceStatus;
import com.vellelia.distro.tech.yigosupport.extension.system.SystemInfoService;
import com.vellelia.distro.tech.yigosupport.extension.system.dto.SystemInfoDTO;

import java.io.InputStream;
import java.io.Serializable;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Service
public class AppServerInfoService {

	private static final Logger logger = LoggerFactory.getLogger(AppServerInfoService.class);

	private final Environment environment;
	private final YigoInstanceManager instanceManager;
	private final ApplicationContext context;
	private final SystemInfoService systemInfoService;

	public AppServerInfoService(Environment environment, YigoInstanceManager instanceManager, ApplicationContext context,
			SystemInfoService systemInfoService) {
		this.environment = environment;
		this.instanceManager = instanceManager;
		this.context = context;
		this.systemInfoService = systemInfoService;
	}

	/**
	 * Builds a new ServerInfoVO on every call. An unreadable manifest degrades to 'Unknown'. A
	 * failure while enumerating interfaces, or in the provider or the system info service,
	 * propagates to the caller.
	 */
	public ServerInfoVO info() {
		ServerInfoVO serverInfoVO = new ServerInfoVO();

		List<String> serverIpList = getServerIpList();
		serverInfoVO.setIpList(serverIpList);

		String applicationName = environment.getProperty("spring.application.name");
		serverInfoVO.setApplicationName(applicationName);

		// Falls back to 8080 when server.port is not set, so the response always carries a port.
		Integer port = environment.getProperty("server.port", Integer.class);
		serverInfoVO.setPort(port == null ? 8080 : port);

		// Left null when no context path is configured.
		String contextPath = environment.getProperty("server.servlet.context-path");
		serverInfoVO.setContextPath(contextPath);

		String version = this.getVersion();
		serverInfoVO.setBuildVersion(version);

		InstanceStatus instanceStatus = instanceManager.getInstanceStatus();
		serverInfoVO.setStatus(instanceStatus);

		// The provider is looked up on each call, and its Info values are copied as they are, so
		// either may be null.
		AppRuntimeInfoProvider infoProvider = AppRuntimeInfoProviderFactory.getAppRuntimeInfoProvider();
		AppRuntimeInfoProvider.Info info = infoProvider.getInfo();
		String externalInfo = info.getExternalInfo();
		serverInfoVO.setExternalInfo(externalInfo);
		Boolean envDirtyFlag = info.getEnvDirtyFlag();
		serverInfoVO.setEnvDirtyFlag(envDirtyFlag);

		SystemInfoDTO systemInfo = systemInfoService.getSystemInfo();
		serverInfoVO.setYigoVersion(systemInfo.getYigoVersion());
		// Counts are the sizes of the request and Quartz job collections returned at the moment of
		// the call.
		serverInfoVO.setRequestOnlineCount(systemInfo.getCurrentRequests().size());
		serverInfoVO.setExecutingJobCount(systemInfo.getExecutingQuartzJobs().size());

		return serverInfoVO;
	}

	/**
	 * Reads the Implementation-Version header from the manifest that 'classpath:' resolves to. A
	 * single resource is resolved, so with several jars on the classpath only one manifest is
	 * read. Properties can parse the file because ':' is one of its key-value separators. For
	 * example, 'Implementation-Version: 1.2' gives key Implementation-Version and value 1.2.
	 */
	private String getVersion() {
		try {
			Resource resource = context.getResource("classpath:META-INF/MANIFEST.MF");

			Properties properties = new Properties();
			try (InputStream inputStream = resource.getInputStream()) {
				properties.load(inputStream);
			}
			String version = properties.getProperty("Implementation-Version");
			if (logger.isDebugEnabled()) {
				logger.debug("Implementation-Version: " + version);
			}

			return version;
		} catch (Exception e) {
			return "Unknown";
		}
	}

	/**
	 * Returns the textual form of every address on every interface the JVM reports. Nothing is
	 * filtered, so loopback and link-local addresses are included.
	 */
	private List<String> getServerIpList() {
		List<InetAddress> inetAddresseList = new ArrayList<>();
		try {
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
			while (networkInterfaces.hasMoreElements()) {
				NetworkInterface networkInterface = networkInterfaces.nextElement();
				// 获取网络接口名称，例如 eth0、wlan0 等
				if (logger.isDebugEnabled()) {
					logger.debug("Interface: " + networkInterface.getName());
				}
				Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
				while (inetAddresses.hasMoreElements()) {
					InetAddress inetAddress = inetAddresses.nextElement();
					// 获取每个IP地址
					if (logger.isDebugEnabled()) {
						logger.debug("  IP Address: " + inetAddress.getHostAddress());
					}
					inetAddresseList.add(inetAddress);
				}
			}
		} catch (SocketException e) {
			// ExceptionUtils.rethrow throws the SocketException unchanged; its generic return type
			// only lets the call stand as a return statement.
			return ExceptionUtils.rethrow(e);
		}
		// IPv4 地址排在 IPv6 地址之前
		return inetAddresseList.stream()
				.sorted((i1, i2) -> {
					// Puts IPv4 before IPv6 and reports all other pairs as equal. Stream.sorted is
					// stable on an ordered stream, so each family keeps its enumeration order.
					// Example: v6a, v4a, v6b, v4b becomes v4a, v4b, v6a, v6b.
					if (i1 instanceof Inet4Address && i2 instanceof Inet6Address) {
						return -1;
					}
					if (i1 instanceof Inet6Address && i2 instanceof Inet4Address) {
						return 1;
					}
					return 0;
				})
				.map(InetAddress::getHostAddress)
				.collect(Collectors.toList());
	}

	/**
	 * JSON response body. port is a primitive int and so never null; the strings, the status and
	 * the boxed envDirtyFlag may be null.
	 */
	public static class ServerInfoVO implements Serializable {
		private static final long serialVersionUID = 1L;

		private List<String> ipList;
		private String applicationName;
		private int port;
		private String contextPath;
		private String buildVersion;
		private String yigoVersion;
		private int requestOnlineCount;
		private int executingJobCount;
		private InstanceStatus status;
		private String externalInfo;
		private Boolean envDirtyFlag;

		public List<String> getIpList() {
			return ipList;
		}

		public void setIpList(List<String> ipList) {
			this.ipList = ipList;
		}

		public String getApplicationName() {
			return applicationName;
		}

		public void setApplicationName(String applicationName) {
			this.applicationName = applicationName;
		}

		public int getPort() {
			return port;
		}

		public void setPort(int port) {
			this.port = port;
		}

		public String getContextPath() {
			return contextPath;
		}

		public void setContextPath(String contextPath) {
			this.contextPath = contextPath;
		}

		public String getBuildVersion() {
			return buildVersion;
		}

		public void setBuildVersion(String buildVersion) {
			this.buildVersion = buildVersion;
		}

		public String getYigoVersion() {
			return yigoVersion;
		}

		public void setYigoVersion(String yigoVersion) {
			this.yigoVersion = yigoVersion;
		}

		public int getRequestOnlineCount() {
			return requestOnlineCount;
		}

		public void setRequestOnlineCount(int requestOnlineCount) {
			this.requestOnlineCount = requestOnlineCount;
		}

		public int getExecutingJobCount() {
			return executingJobCount;
		}

		public void setExecutingJobCount(int executingJobCount) {
			this.executingJobCount = executingJobCount;
		}

		public InstanceStatus getStatus() {
			return status;
		}

		public void setStatus(InstanceStatus status) {
			this.status = status;
		}

		public String getExternalInfo() {
			return externalInfo;
		}

		public void setExternalInfo(String externalInfo) {
			this.externalInfo = externalInfo;
		}

		public Boolean getEnvDirtyFlag() {
			return envDirtyFlag;
		}

		public void setEnvDirtyFlag(Boolean envDirtyFlag) {
			this.envDirtyFlag = envDirtyFlag;
		}

		@Override
		public String toString() {
			return "ServerInfoVO{" +
					"ipList=" + ipList +
					", applicationName='" + applicationName + '\'' +
					", port=" + port +
					", contextPath='" + contextPath + '\'' +
					", buildVersion='" + buildVersion + '\'' +
					", yigoVersion='" + yigoVersion + '\'' +
					", requestOnlineCount=" + requestOnlineCount +
					", executingJobCount=" + executingJobCount +
					", status=" + status +
					", externalInfo='" + externalInfo + '\'' +
					", envDirtyFlag=" + envDirtyFlag +
					'}';
		}
	}

}
