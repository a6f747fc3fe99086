package com.vellelia.distro.tech.commons.basis;

/**
 * 读取文本首行的 shebang, 如 "#!yigo/query"
 */
public class ShebangUtil {

	private static final String SHEBANG = "#!";

	/**
	 * The text after "#!" on the first line, trimmed; null when the text has no such line.
	 */
	public static String getShebang(String text) {
		if (null == text) {
			return null;
		}
		String first = text.trim();
		int eol = first.indexOf('\n');
		first = (eol < 0 ? first : first.substring(0, eol)).trim();
		if (!first.startsWith(SHEBANG)) {
			return null;
		}
		return first.substring(SHEBANG.length()).trim();
	}
}
