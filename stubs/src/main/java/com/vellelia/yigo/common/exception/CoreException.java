/*
 * Stand-in (stubs/) for the Yigo platform's CoreException: the unchecked error of the platform,
 * with a numeric code. Written from this project's callers only.
 */
package com.vellelia.yigo.common.exception;

public class CoreException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final int code;

	public CoreException(int code, String message) {
		super(message);
		this.code = code;
	}

	public CoreException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/**
	 * The group the code belongs to; sub classes give their own.
	 */
	protected int getGroupCode() {
		return 0;
	}
}
