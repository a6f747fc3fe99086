package com.vellelia.distro.tech.commons.basis;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 通用工具
 */
public class MiscUtil {

	/**
	 * Throws when failWhen is true, e.g. $assert(null == obj, "obj 不能为空").
	 */
	public static void $assert(boolean failWhen, String msg) {
		if (failWhen) {
			throw new IllegalStateException(msg);
		}
	}

	/**
	 * Hands back a RuntimeException (or Error) as is and wraps any other Throwable, for use as
	 * "throw MiscUtil.toRuntimeException(e)".
	 */
	public static RuntimeException toRuntimeException(Throwable ex) {
		if (ex instanceof RuntimeException) {
			return (RuntimeException) ex;
		}
		if (ex instanceof Error) {
			throw (Error) ex;
		}
		return new RuntimeException(ex.getMessage(), ex);
	}

	/**
	 * The first Throwable of the given type in the cause chain (ex itself included), or null.
	 */
	public static <T extends Throwable> T findCause(Throwable ex, Class<T> type) {
		return ExceptionUtils.throwableOfType(ex, type);
	}
}
