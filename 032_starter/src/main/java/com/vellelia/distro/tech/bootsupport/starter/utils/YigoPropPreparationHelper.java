/*
 * Gathers configuration file texts from Spring resources into a map keyed by file name, fills in a
 * missing core.properties and DSN properties file from the core and data source configs, expands
 * ${...} placeholders, writes every file into a new temporary directory and returns that
 * directory's path. prepare runs the steps in a fixed order: read resources, test for silent
 * start, generate core.properties if needed, register solutions, run each configer, correct the
 * DSN file, then write. The static valueProvider and pathVariableList are shared by every call and
 * must be set beforehand; with no provider, texts are written unchanged.
 */
package com.vellelia.distro.tech.bootsupport.starter.utils;

import com.vellelia.distro.tech.bootsupport.starter.api.YigoRawConfiger;
import com.vellelia.distro.tech.bootsupport.starter.api.ctx.ConfigerContext;
import com.vellelia.distro.tech.bootsupport.starter.config.YigoCoreConfig;
import com.vellelia.distro.tech.bootsupport.starter.datasource.DataSourceConfig;
import com.vellelia.distro.tech.bootsupport.starter.deployment.SpringResourceMultiSolutionMetaResolverFactory;
import com.vellelia.distro.tech.commons.basis.StringTemplate;
import com.vellelia.distro.tech.commons.basis.jdbc.DBTypeUtils;
import com.vellelia.yigo.meta.factory.IMetaResolverFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.unbescape.properties.PropertiesEscape;
import org.unbescape.xml.XmlEscape;

/**
 * 准备生成 Yigo 属性设置所需文件的帮助类
 */
public class YigoPropPreparationHelper {
	private static final Logger log = LoggerFactory.getLogger(YigoPropPreparationHelper.class);

	private static final String FILE_EXT_PROPERTIES = ".properties";
	private static final String FILE_EXT_XML = ".xml";

	private static final Pattern FILE_PATH_PATTERN = Pattern.compile("(^file://)(\\w+/)?(\\w+:)(/.*)?");

	/**
	 * 用于获取变量的值的回调接口
	 *
	 */
	public static interface ValueProvider {

		/**
		 * 获取变量的值
		 * 
		 * @param varName 变量名
		 * @return 得到的值
		 */
		public String getValue(String varName);
	}

	/**
	 * When null, processTmpl leaves every text as is, including ${include...} placeholders.
	 */
	private static ValueProvider valueProvider = null;

	/**
	 * 返回预备的结果
	 */
	public static class PrepareResult {
		private String workPath;
		private boolean silentStart;
		private Map<String, String> filesToWrite;

		public PrepareResult(String workPath, boolean silentStart) {
			// A silent-start result carries a null file map.
			this(workPath, null, silentStart);
		}

		public PrepareResult(String workPath, Map<String, String> filesToWrite, boolean silentStart) {
			this.workPath = workPath;
			this.filesToWrite = filesToWrite;
			this.silentStart = silentStart;
		}

		/**
		 * @return the workPath
		 */
		public String getWorkPath() {
			return workPath;
		}

		/**
		 * @return 是否是静默启动
		 */
		public boolean isSilentStart() {
			return silentStart;
		}

		/**
		 * @return 准备的文件列表
		 */
		public Map<String, String> getFilesToWrite() {
			return filesToWrite;
		}

	}

	/**
	 * Holds the variable names whose values are normalized as paths; the setter stores the given
	 * list itself, not a copy.
	 */
	private static List<String> pathVariableList = new ArrayList<>();

	/**
	 * 设置 Yigo 相关字串变量的 Provider
	 * 
	 * @param valueProvider The value provider
	 */
	public static void setValueProvider(ValueProvider valueProvider) {
		YigoPropPreparationHelper.valueProvider = valueProvider;
	}

	public static void setPathVariableList(List<String> pathVariableList) {
		YigoPropPreparationHelper.pathVariableList = pathVariableList;
	}

	/**
	 * 准备工作路径
	 * 
	 * @param loader               资源加载器
	 * @param resources            资源列表
	 * @param configers            配置上下文列表
	 * @param yigoCoreConfig       核心配置
	 * @param dataSourceConfig     数据源配置
	 * @return 准备结果（含工作路径）
	 * @throws IOException
	 */
	public static PrepareResult prepare(ResourceLoader loader, List<String> resources,
			List<YigoRawConfiger> configers, YigoCoreConfig yigoCoreConfig,
			DataSourceConfig dataSourceConfig) throws IOException {

		// Keys are bare file names, so a later resource with the same file name replaces an
		// earlier one; a missing resource aborts with IOException.
		Map<String, String> filesToWrite = readSpringResources(loader, resources);

		// core.properties 为空且未指定 solutions 时为静默启动
		if (isSilentStart(filesToWrite, yigoCoreConfig)) {

			// 不处理/生成其它内容，直接准备
			String workPath = prepare(loader, filesToWrite);
			return new PrepareResult(workPath, true);
		}

		// Reached when core.properties is blank but solutions are given, or when core.properties
		// has content.
		String corePropertiesStr = filesToWrite.get("core.properties");
		if (StringUtils.isBlank(corePropertiesStr)) {
			// 如果为空，则由动态方式生成默认的内容
			buildDefaultCoreProperties(filesToWrite, yigoCoreConfig);
		}

		// getFile reads the live map, so each configer sees files merged in by the configers
		// before it.
		ConfigerContext context = new ConfigerContext() {
			@Override
			public String getFile(String fileName) {
				return filesToWrite.get(fileName);
			}
		};

		// 先处理 core config 中通过属性指定的配置
		addCoreConfigSolutions(context, yigoCoreConfig.getSolutions(), filesToWrite);

		// 继续处理已与加配置上下文关联的配置
		for (YigoRawConfiger configer : configers) {
			configer.prepare(context);
			// Merging after every configer makes its generated files visible to the next one
			// through getFile.
			filesToWrite.putAll(context.getAdditionalFiles());
		}

		// 准备完毕了，需要对 DSN 做一些矫正
		correctDsnProperties(loader, filesToWrite, yigoCoreConfig, dataSourceConfig);

		String workPath = prepare(loader, filesToWrite);
		return new PrepareResult(workPath, filesToWrite, false);
	}

	private static boolean isSilentStart(Map<String, String> filesToWrite, YigoCoreConfig yigoCoreConfig) {
		// Silent only when both conditions hold: blank core.properties and a null or empty
		// solutions list.
		String corePropertiesStr = filesToWrite.get("core.properties");
		// 避免 `-Dcoreconfig.solutions` 属性指定为空的情况
		if ((StringUtils.isBlank(corePropertiesStr)) && (null == yigoCoreConfig.getSolutions()
				|| yigoCoreConfig.getSolutions().isEmpty())) {

			return true;
		}

		return false;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void addCoreConfigSolutions(ConfigerContext context, List<String> slnList,
			Map<String, String> filesToWriteMap) {
		// Solutions are named by position, so a list of two gives "sln-0" and "sln-1".
		if (CollectionUtils.isNotEmpty(slnList)) {
			for (int number = 0; number < slnList.size(); number++) {
				// 统一 file:// 资源路径格式
				String slnRes = unifyFileResourceUrl(slnList.get(number));
				String slnName = "sln-" + number;
				// The double cast through the raw Class lets the class literal be passed where a
				// Class<? extends IMetaResolverFactory> is expected.
				context.addSolution(slnName,
						(Class<? extends IMetaResolverFactory>) (Class) SpringResourceMultiSolutionMetaResolverFactory.class,
						SpringResourceMultiSolutionMetaResolverFactory.buildParas(slnRes));
			}
		} // end `if`

		// Runs even when the list is empty, copying whatever the context already holds.
		filesToWriteMap.putAll(context.getAdditionalFiles());
	}

	private static void buildDefaultCoreProperties(Map<String, String> filesToWrite, YigoCoreConfig yigoCoreConfig)
			throws IOException {
		// Properties.setProperty throws NullPointerException on a null value, so each of these
		// config getters must return non-null.
		Properties coreProps = new Properties();
		coreProps.setProperty("CACHE", yigoCoreConfig.getCache());
		coreProps.setProperty("KICK", yigoCoreConfig.getKick());
		coreProps.setProperty("DSN", yigoCoreConfig.getDsn());
		coreProps.setProperty("LOGSVR", yigoCoreConfig.getLogsvr());
		coreProps.setProperty("DEBUG", yigoCoreConfig.getDebug());
		coreProps.setProperty("ExternalBaseUrl", yigoCoreConfig.getExternalBaseUrl());

		coreProps.setProperty("_CREATED_BY", YigoPropPreparationHelper.class.getName());

		try (StringWriter sw = new StringWriter()) {
			// store escapes keys and values and adds the given comment plus a date comment line.
			coreProps.store(sw, "Created by " + YigoPropPreparationHelper.class.getName());

			filesToWrite.put("core.properties", sw.toString());
		}
	}

	private static void correctDsnProperties(ResourceLoader loader, Map<String, String> filesToWrite,
			YigoCoreConfig yigoCoreConfig, DataSourceConfig dataSourceConfig) throws IOException {
		String corePropertiesStr = filesToWrite.get("core.properties");
		// The core text is expanded first so a DSN value written as a placeholder resolves before
		// the lookup; DSN=mydsn makes the code look for "mydsn.properties".
		corePropertiesStr = processTmpl(loader, "core.properties", corePropertiesStr,
				valueProvider);
		Properties coreProps = new Properties();
		try (StringReader sw = new StringReader(corePropertiesStr)) {
			coreProps.load(sw);

			String dsnFile = coreProps.getProperty("DSN");
			String dsnFileContent = filesToWrite.get(dsnFile + FILE_EXT_PROPERTIES);
			if (StringUtils.isBlank(dsnFileContent)) {
				// 需要动态构造 dsn 文件
				buildDefaultDsnProperties(filesToWrite, dsnFile, yigoCoreConfig, dataSourceConfig);
			}
		}
	}

	private static void buildDefaultDsnProperties(Map<String, String> filesToWrite, String dnsFileName,
			YigoCoreConfig yigoCoreConfig, DataSourceConfig dataSourceConfig) throws IOException {
		Properties dsnProps = new Properties();
		String url = dataSourceConfig.getUrl();
		// DBType and Driver are both derived from the JDBC URL alone.
		setDsnDriver(url, dsnProps, dataSourceConfig);
		// The same name serves as the Name property and as the file's base name.
		dsnProps.setProperty("Name", dnsFileName);
		dsnProps.setProperty("ConnectionType", yigoCoreConfig.getConnectionType());
		dsnProps.setProperty("URL", url);
		dsnProps.setProperty("User", dataSourceConfig.getUsername());
		dsnProps.setProperty("Password", dataSourceConfig.getPassword());
		dsnProps.setProperty("DBFactory", yigoCoreConfig.getDbFactory());

		try (StringWriter sw = new StringWriter()) {
			dsnProps.store(sw, "Created by " + YigoPropPreparationHelper.class.getName());

			filesToWrite.put(dnsFileName + FILE_EXT_PROPERTIES, sw.toString());
		}
	}

	private static String prepare(ResourceLoader loader, Map<String, String> filesToWrite) throws IOException {

		File tmpPath = buildYigoProperties(loader, filesToWrite);

		// The canonical form resolves links and relative parts of the temporary directory path.
		return tmpPath.getCanonicalPath();
	}

	private static Map<String, String> readSpringResources(ResourceLoader loader, List<String> resources)
			throws IOException {
		Map<String, String> filesToWrite = new HashMap<>();
		for (String resource : resources) {

			// 统一 file:// 资源路径格式
			resource = unifyFileResourceUrl(resource);
			final Resource res = loader.getResource(resource);
			// A missing resource raises IOException, while an existing one with no file name
			// raises UnsupportedOperationException.
			if ((null != res) && res.exists()) {

				final String fileName = res.getFilename();
				if (null == fileName) {
					throw new UnsupportedOperationException("不支持的资源 '" + resource + "' - 无法得到 file name");
				}
				String text;
				try (InputStream in = res.getInputStream()) {
					text = IOUtils.toString(in, StandardCharsets.UTF_8);
				}
				filesToWrite.put(fileName, text);
			} else {
				throw new IOException("无法加载资源 '" + resource + "' - 文件不存在");
			}
		} // end `for`

		return filesToWrite;
	}

	private static File buildYigoProperties(ResourceLoader loader, Map<String, String> filesToWrite) throws IOException {
		// Each call creates a fresh directory; earlier ones are left in place.
		File tmpPath = createTempClasspath();

		for (Map.Entry<String, String> en : filesToWrite.entrySet()) {
			final String fileName = en.getKey();
			// Every file, including generated ones, goes through placeholder expansion here with
			// the file's own name choosing the escaping.
			final String content = processTmpl(loader, fileName, en.getValue(), valueProvider);
			// Storing the expanded text back replaces the value of an existing key, which leaves
			// the map's structure unchanged during the iteration and lets the returned result hold
			// the expanded content.
			filesToWrite.put(fileName, content);

			final File f = new File(tmpPath, fileName);
			// Files are written as UTF-8 directly under the temporary directory, with the map key
			// used as a relative name.
			FileUtils.writeStringToFile(f, content, "UTF-8");
		}

		return tmpPath;
	}

	private static void setDsnDriver(String url, Properties dsnProps, DataSourceConfig yigoDsConfig) {
		dsnProps.setProperty("DBType", DBTypeUtils.getDBType(url));
		dsnProps.setProperty("Driver", DBTypeUtils.getDBDriver(url));
	}

	private static File createTempClasspath() throws IOException {
		// createTempDirectory appends its own unique suffix to this prefix of class name and
		// current millis.
		File tmpPath = Files.createTempDirectory(
				YigoPropPreparationHelper.class.getName() + "-" + Long.toString(System.currentTimeMillis()))
				.toFile();
		log.info("Yigo 属性设置文件临时存放目录: " + tmpPath);

		return tmpPath;
	}

	private static String processTmpl(ResourceLoader loader, String fileName, String tmplString,
			ValueProvider valueProvider) throws IOException {

		if (null == tmplString) {
			return "";
		} else if (null == valueProvider) {
			return tmplString;
		}

		// The captured text between "${" and "}" is the variable name handed to the provider.
		final StringTemplate st = new StringTemplate(tmplString, "\\$\\{([^\\}]*)\\}");
		String[] vars = st.getVariables();
		for (int i = 0; i < vars.length; i++) {
			final String var = vars[i];
			String value;
			// A name starting with "include" is a resource reference: "include:classpath:a.xml"
			// yields "classpath:a.xml", whose expanded content is inserted without escaping.
			if (var.indexOf("include") == 0) {
				// 跳过 "include" 及其后的分隔符
				value = includeAsContent(loader, var.substring(8));
			} else {
				value = valueProvider.getValue(var);
				// Path normalization happens before escaping, so backslashes in a normalized
				// Windows path are then escaped for properties files.
				if (pathVariableList.contains(var)) {// 绝对路径处理
					value = formatPath(value);
				}
				// The target file's extension selects the escaping; any other extension receives
				// the raw value.
				if (fileName.endsWith(FILE_EXT_PROPERTIES)) {
					// properties 与 xml 文件需对值中的特殊字符转义，其它类型按原样放在配置文件中
					value = formatProperies(value);
				} else if (fileName.endsWith(FILE_EXT_XML)) {
					value = formatXml(value);
				}
			}
			st.setVariable(var, value);
		}

		return st.getParseResult();
	}

	private static String includeAsContent(ResourceLoader loader, String resourcePath) throws IOException {
		String result = null;
		final Resource res = loader.getResource(resourcePath);
		if ((null != res) && res.exists()) {
			final String fileName = res.getFilename();
			if (null == fileName) {
				throw new UnsupportedOperationException("不支持的资源 '" + resourcePath + "' - 无法得到 file name");
			}
			String text;
			try (InputStream in = res.getInputStream()) {
				text = IOUtils.toString(in, StandardCharsets.UTF_8);
			}
			// The included text is expanded recursively, with escaping chosen by the included
			// resource's own extension rather than the including file's.
			result = processTmpl(loader, res.getFilename(), text, valueProvider);
			return result;
		} else {
			throw new IOException("无法加载资源 '" + resourcePath + "' - 文件不存在");
		}
	}

	/**
	 * 格式化路径中的符号，如“\”
	 * 
	 * @return pathValue的值
	 */
	private static String formatPath(String pathValue) {
		if (StringUtils.isBlank(pathValue)) {
			return pathValue;
		}

		// 规范化对应的路径（如分图符 `\`、`:` 等处理）
		try {
			// toURI makes a relative path absolute against the working directory, and normalize
			// drops "." and ".." segments, so "/a/b/../c" becomes "/a/c".
			File f = new File(pathValue);
			Path p = Paths.get(f.toURI());
			pathValue = p.normalize().toString();
		} catch (Exception e) {
			// 有问题的路径，暂不处理，直接返回
		}

		pathValue = unifyFileResourceUrl(pathValue);

		return pathValue;
	}

	/**
	 * Read once at class load; only its "windows" prefix matters below.
	 */
	private static final String SYSTEM_TYPE = System.getProperty("os.name").toLowerCase();

	static String unifyFileResourceUrl(String pathValue) {
		if (pathValue.startsWith("file://")) {
			// 所有反斜杠 `\` 改替换为斜杠 `/`
			pathValue = pathValue.replaceAll("\\\\", "/");

			// windows 系统，特殊处理绝对路径
			final boolean isWin = SYSTEM_TYPE.startsWith("windows");
			Matcher matcher = FILE_PATH_PATTERN.matcher(pathValue);
			if (isWin && matcher.matches() && (matcher.group(2) == null)) {
				pathValue = matcher.group(1) + '/' + matcher.group(3)
						+ ((matcher.group(4) == null) ? "" : matcher.group(4));
			}

			return pathValue;
		}

		return pathValue;
	}

	/**
	 * properties 用escape reserved characters
	 */
	private static String formatProperies(String value) {
		if (StringUtils.isBlank(value)) {
			return value;
		}
		// Blank or null values are returned unchanged; others get backslash escapes for characters
		// special in property values.
		value = PropertiesEscape.escapePropertiesValue(value);
		return value;
	}

	private static String formatXml(String value) {
		if (StringUtils.isBlank(value)) {
			return value;
		}
		// Uses XML 1.1 escaping for markup-significant characters; blank or null values pass
		// through untouched.
		value = XmlEscape.escapeXml11(value);
		return value;
	}
}
