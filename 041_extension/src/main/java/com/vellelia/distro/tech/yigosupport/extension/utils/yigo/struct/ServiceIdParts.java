/*
 * Holds the five parts of a service id and converts between them and slash-separated text. Parsing
 * turns blank or "-" parts into null. Formatting writes null or blank fixed parts back as "-" and
 * appends args only when present.
 */
package com.vellelia.distro.tech.yigosupport.extension.utils.yigo.struct;

import org.apache.commons.lang3.StringUtils;

/**
 * ServiceId 的组成部分, 格式: service/cmd/project/object[/args]; 空的部分写作 "-"
 */
public class ServiceIdParts {

	/**
	 * Stands for a blank part in the formatted id.
	 */
	public static final String BLANK_PART = "-";
	private static final String SEP = "/";

	private String service;
	private String cmd;
	private String project;
	private String object;
	private String args;

	public static ServiceIdParts build(String service, String cmd, String project, String object, String args) {
		ServiceIdParts parts = new ServiceIdParts();
		parts.setService(service);
		parts.setCmd(cmd);
		parts.setProject(project);
		parts.setObject(object);
		parts.setArgs(args);
		return parts;
	}

	/**
	 * Parses an id such as "Svc/Cmd/-/FormKey"; "" and "-" give a null part, and everything after
	 * the fourth "/" is the args part.
	 */
	public static ServiceIdParts build(String serviceId) {
		// The limit of 5 keeps any further "/" inside args; for example, "Svc/Cmd/-/Form/a/b"
		// gives service Svc, cmd Cmd, project null, object Form, args "a/b". A null id is parsed
		// like an empty one, so every part comes out null.
		String[] p = StringUtils.defaultString(serviceId).split(SEP, 5);
		return build(part(p, 0), part(p, 1), part(p, 2), part(p, 3), part(p, 4));
	}

	private static String part(String[] p, int i) {
		// Missing trailing pieces, when the split yields fewer than five, also give null.
		if (i >= p.length || StringUtils.isBlank(p[i]) || BLANK_PART.equals(p[i])) {
			return null;
		}
		return p[i];
	}

	private static String fmt(String part) {
		return StringUtils.isBlank(part) ? BLANK_PART : part;
	}

	public String toServiceId() {
		String id = fmt(service) + SEP + fmt(cmd) + SEP + fmt(project) + SEP + fmt(object);
		// Args is appended only when not blank, so a four-part id has no trailing slash; with
		// every part null the result is "-/-/-/-".
		return StringUtils.isBlank(args) ? id : id + SEP + args;
	}

	@Override
	public String toString() {
		return toServiceId();
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public String getObject() {
		return object;
	}

	public void setObject(String object) {
		this.object = object;
	}

	public String getArgs() {
		return args;
	}

	public void setArgs(String args) {
		this.args = args;
	}
}
