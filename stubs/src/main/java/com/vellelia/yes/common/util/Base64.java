/*
 * Stand-in (stubs/) for the Yigo platform's Base64 helper, over java.util.Base64.
 */
package com.vellelia.yes.common.util;

public class Base64 {

	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}

	public static byte[] decode(byte[] data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
