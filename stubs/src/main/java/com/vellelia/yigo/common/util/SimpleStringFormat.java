/*
 * Stand-in (stubs/) for the Yigo platform's SimpleStringFormat: replaces "{0}", "{1}" ... in a
 * pattern with args[start], args[start + 1] ...
 */
package com.vellelia.yigo.common.util;

public class SimpleStringFormat {

	public static String format(String pattern, Object... args) {
		return format(pattern, args, 0);
	}

	public static String format(String pattern, Object[] args, int start) {
		if (null == pattern || null == args) {
			return pattern;
		}
		String result = pattern;
		for (int i = start; i < args.length; i++) {
			result = result.replace("{" + (i - start) + "}", String.valueOf(args[i]));
		}
		return result;
	}
}
