package com.vellelia.distro.tech.commons.basis;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 简单字符串模板: 变量由正则表达式匹配, 第 1 组为变量名, 如 "\\$\\{([^\\}]*)\\}" 匹配 ${name}
 */
public class StringTemplate {

	private final String template;
	private final Pattern pattern;
	private final Map<String, String> values = new HashMap<>();

	public StringTemplate(String template, String varRegex) {
		this.template = template;
		this.pattern = Pattern.compile(varRegex);
	}

	/**
	 * The distinct variable names, in their order in the template.
	 */
	public String[] getVariables() {
		Set<String> vars = new LinkedHashSet<>();
		Matcher m = pattern.matcher(template);
		while (m.find()) {
			vars.add(m.group(1));
		}
		return vars.toArray(new String[0]);
	}

	public void setVariable(String name, String value) {
		values.put(name, value);
	}

	/**
	 * The template with each variable that was set replaced by its value (null gives ""); variables
	 * not set stay as they are.
	 */
	public String getParseResult() {
		Matcher m = pattern.matcher(template);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String var = m.group(1);
			String value = values.containsKey(var) ? values.get(var) : m.group();
			m.appendReplacement(sb, Matcher.quoteReplacement(null == value ? "" : value));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
