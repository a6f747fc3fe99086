/*
 * Splits a comma-separated string into a set of allowed addresses and throws an Error naming any
 * non-blank address that is not in that set.
 */
package com.vellelia.distro.prod.datasync.util;

import com.vellelia.yes.common.util.StringUtil;

import java.util.HashSet;
import java.util.Set;

public class DataSyncUtil {

	/**
	 * A blank or null address always passes, and so does any address when the set holds it.
	 */
	public static void checkAddress(Set<String> addressSet, String address) throws Throwable {
		if (!StringUtil.isBlankOrNull(address) && !addressSet.contains(address)) {
			throw new Error("目标地址:" + address + "，不在允许的地址范围内。");
		}
	}

	public static Set<String> loadAddressSet(String address) {
		Set<String> addressSet = new HashSet<>();
		if (!StringUtil.isBlankOrNull(address)) {
			// Pieces are not trimmed, so "a, b" stores " b", which will not match "b".
			String[] array = address.split(",");
			for (String string : array) {
				addressSet.add(string);
			}
		}
		return addressSet;
	}
}
