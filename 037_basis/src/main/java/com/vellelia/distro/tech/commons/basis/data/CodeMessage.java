/*
 * Immutable pair of an error code and its message text.
 */
package com.vellelia.distro.tech.commons.basis.data;

public class CodeMessage {
	private int code;
	private String message;
	
	public CodeMessage(int code, String msg) {
		this.code = code;
		this.message = msg;
	}
	
	/**
	 * msg is a String.format template, so a literal % must be written as %%.
	 */
	public CodeMessage(int code, String msg, Object ...args) {
		this.code = code;
		this.message = String.format(msg, args);
	}
	
	public int getCode() {
		return code;
	}
	
	public String getMessage() {
		return message;
	}
	
	/**
	 * Treats the current message as a template and returns a new instance, leaving this one
	 * unchanged.
	 */
	public CodeMessage applyArgs(Object... args) {
		return  new CodeMessage(getCode(), getMessage(), args);
	}
}
