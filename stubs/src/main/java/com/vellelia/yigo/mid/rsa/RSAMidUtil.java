/*
 * Stand-in (stubs/) for the Yigo platform's RSAMidUtil: RSA of texts with the keys of SysPara; the
 * encrypted text is hexadecimal, so it can stand in a URL as it is.
 */
package com.vellelia.yigo.mid.rsa;

import com.vellelia.yes.common.encrypt.RSA;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Hex;

public class RSAMidUtil {

	public static String encryptByPublic(String publicKey, String text) throws Throwable {
		return Hex.encodeHexString(new RSA().encryptByPublic(text.getBytes(StandardCharsets.UTF_8), publicKey));
	}

	public static String decryptByPrivate(String privateKey, String text) throws Throwable {
		return new String(new RSA().decryptByPrivate(Hex.decodeHex(text), privateKey), StandardCharsets.UTF_8);
	}
}
