/*
 * Writes Yigo property files into a fresh temporary directory. prepare first reads each listed
 * Spring resource as UTF-8 text, keyed by file name. Each YigoRawConfiger, in list order, can then
 * read those texts through a ConfigerContext and contribute extra files. Every file is finally
 * written after its ${...} placeholders are replaced. The static ValueProvider and the
 * path-variable list must be set before prepare; with no provider, contents are written verbatim.
 */
package com.vellelia.distro.tech.bootsupport.starter.utils;

import com.vellelia.distro.tech.bootsupport.starter.api.YigoRawConfiger;
import com.vellelia.distro.tech.bootsupport.starter.api.ctx.ConfigerContext;
import com.vellelia.distro.tech.commons.basis.StringTemplate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 * 准备 YIGO 的属性设置文件, 写入临时目录供启动使用
 */
public class Yigo2PropPreparationHelper {
	private static final Logger log = LoggerFactory.getLogger(Yigo2PropPreparationHelper.class);
	private static final String FILE_EXT_PROPERTIES = ".properties";
	private static final String FILE_EXT_XML = ".xml";
	/**
	 * While null, templates are written without substitution.
	 */
	private static ValueProvider valueProvider = null;
	/**
	 * Names of variables whose values are normalised as file system paths before escaping.
	 */
	private static List<String> pathVariableList = new ArrayList<>();

	public static void setValueProvider(ValueProvider valueProvider) {
		Yigo2PropPreparationHelper.valueProvider = valueProvider;
	}

	public static void setPathVariableList(List<String> pathVariableList) {
		Yigo2PropPreparationHelper.pathVariableList = pathVariableList;
	}

	/**
	 * 通过 ResourceLoader 读取给出的资源, 经各 YigoRawConfiger 处理后, 写成文件到临时目录中
	 * 
	 * @param loader 用于加载资源的 ResourceLoader
	 * @param resources 资源位置列表
	 * @param configers 对资源内容进行补充的配置器
	 * @return 临时目录的路径
	 * @throws IOException
	 */
	public static String prepare(ResourceLoader loader, List<String> resources, List<YigoRawConfiger> configers)
			throws IOException {

		Map<String, String> filesToWrite = readSpringResources(loader, resources);
		// getFile reads the live filesToWrite map, so a later configer can see files added by
		// earlier ones.
		ConfigerContext context = new ConfigerContext() {
			@Override
			public String getFile(String fileName) {
				return filesToWrite.get(fileName);
			}
		};
		
		for (YigoRawConfiger configer : configers) {
			configer.prepare(context);
			// An added file with a name already in the map replaces the earlier content.
			filesToWrite.putAll(context.getAdditionalFiles());
		}

		return prepare(filesToWrite);
	}

	private static String prepare(Map<String, String> filesToWrite) throws IOException {
		// 写到一个临时目录中并返回该路径
		File tmpPath = buildYigoProperties(filesToWrite);

		// The canonical form resolves relative segments and symbolic links in the directory path.
		return tmpPath.getCanonicalPath();
	}

	private static Map<String, String> readSpringResources(ResourceLoader loader, List<String> resources)
			throws IOException {
		// Keys are bare file names, so of two resources with the same name, the later one in the
		// list wins.
		Map<String, String> filesToWrite = new HashMap<String, String>();
		for (String resource : resources) {

			Resource res = loader.getResource(resource);

			// One missing resource aborts the whole preparation before anything is written.
			if (null == res || !res.exists()) {
				throw new IOException("无法加载资源 '" + resource + "' - 文件不存在");
			}

			String fileName = res.getFilename();
			if (null == fileName) {
				throw new UnsupportedOperationException("不支持的资源 '" + resource + "' - 无法得到 file name");
			}

			// 直接读成字符串
			String text;
			try (InputStream in = res.getInputStream()) {
				text = IOUtils.toString(in, "UTF-8");
			}
			filesToWrite.put(fileName, text);
		}
		return filesToWrite;
	}

	private static File buildYigoProperties(Map<String, String> filesToWrite) throws IOException {
		File tmpPath = createTempClasspath();

		for (Map.Entry<String, String> en : filesToWrite.entrySet()) {

			// 写到一个临时目录中
			String fileName = en.getKey();

			String content = processTmpl(fileName, en.getValue(), valueProvider);
			File f = new File(tmpPath, fileName);
			FileUtils.writeStringToFile(f, content, "UTF-8");

		}

		return tmpPath;
	}

	private static File createTempClasspath() throws IOException {
		// createTempDirectory appends its own unique suffix to this prefix. The directory is not
		// deleted here.
		File tmpPath = Files.createTempDirectory(Yigo2PropPreparationHelper.class.getName() + "-"
				+ Long.toString(System.currentTimeMillis())).toFile();
		log.info("Yigo 属性设置文件临时存放目录: " + tmpPath);
		return tmpPath;
	}

	private static String processTmpl(String fileName, String tmplString, ValueProvider valueProvider) {
		// A null content is written as an empty file.
		if (null == tmplString) {
			return "";
		}
		if (null == valueProvider) {
			return tmplString;
		}
		// The pattern captures everything between "${" and the first "}". For example, "${db.url}"
		// yields the variable "db.url".
		StringTemplate st = new StringTemplate(tmplString, "\\$\\{([^\\}]*)\\}");
		String[] vars = st.getVariables();
		for (int i = 0; i < vars.length; i++) {
			String var = vars[i];
			// A null value from the provider passes through the format helpers unchanged, because
			// they return blank input as is.
			String value = valueProvider.getValue(var);
			if (pathVariableList.contains(var)) {
				value = formatPath(value);
			}
			// Escaping runs after path formatting and depends only on the target file's extension.
			// Files that are neither .properties nor .xml get the raw value.
			if (fileName.endsWith(FILE_EXT_PROPERTIES)) {
				value = formatProperies(value);
			} else if (fileName.endsWith(FILE_EXT_XML)) {
				value = formatXml(value);
			}
			st.setVariable(var, value);
		}
		return st.getParseResult();
	}

	private static String formatPath(String pathValue) {
		if (StringUtils.isBlank(pathValue)) {
			return pathValue;
		}
		try {
			// toURI makes the path absolute against the working directory, and normalize removes
			// dot segments. For example, "/opt/app/../conf" becomes "/opt/conf".
			File f = new File(pathValue);
			Path p = Paths.get(f.toURI());
			pathValue = p.normalize().toString();
		} catch (Exception e) {
		}

		// Backslashes become forward slashes even when normalisation failed and the original value
		// was kept.
		pathValue = pathValue.replaceAll("\\\\", "/");
		return pathValue;
	}

	private static String formatProperies(String value) {
		if (StringUtils.isBlank(value)) {
			return value;
		}

		// Characters that are special in a property value are escaped, so loading the file yields
		// the provider's value.
		value = PropertiesEscape.escapePropertiesValue(value);
		return value;
	}

	private static String formatXml(String value) {
		if (StringUtils.isBlank(value)) {
			return value;
		}

		// XML 1.1 markup characters are escaped; for example "a<b" becomes "a&lt;b".
		value = XmlEscape.escapeXml11(value);
		return value;
	}

	/**
	 * 用于实现 ${...} 变量替换
	 */
	public interface ValueProvider {

		String getValue(String name);
	}
}
