/*
 * Stand-in (stubs/) for the Yigo platform's StringUtil.
 */
package com.vellelia.yes.common.util;

public class StringUtil {

	public static boolean isBlankOrNull(Object value) {
		return null == value || value.toString().trim().isEmpty();
	}

	public static boolean isEmptyStr(String value) {
		return null == value || value.isEmpty();
	}
}
