/*
 * Encrypts and decrypts text with AES in GCM mode. getSecretKey turns a seed into a Base64 128-bit
 * key. encrypt draws a fresh random 12-byte IV for each call and returns Base64 of the IV followed
 * by the ciphertext and 128-bit tag, and decrypt splits that layout apart again with the same key.
 * The same plaintext encrypts to different text on each call because the IV differs.
 */
package com.vellelia.distro.tech.yigosupport.extension.utils.codecs;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 加解密 (AES/GCM, 密文为 Base64 文本: 12 字节 IV + 密文)
 */
public class AESUtils {

	private static final String ALGORITHM = "AES";
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * A 128-bit key (Base64 text) taken from the SHA-256 of the seed, so the same seed always
	 * gives the same key.
	 */
	public static String getSecretKey(String seed) throws UnsupportedEncodingException {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
			// Only the first 16 of the 32 digest bytes are kept, giving an AES-128 key.
			byte[] key = new byte[16];
			System.arraycopy(hash, 0, key, 0, key.length);
			return Base64.getEncoder().encodeToString(key);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String encrypt(String plain, String key) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		RANDOM.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, toKey(key), new GCMParameterSpec(TAG_BITS, iv));
		byte[] enc = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
		// The IV comes first; for example, a 5-byte UTF-8 plaintext gives 12 + 5 + 16 = 33 bytes,
		// which encode to 44 Base64 characters.
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + enc.length).put(iv).put(enc).array());
	}

	/**
	 * Fails (AEADBadTagException) when the text was not made with this key.
	 */
	public static String decrypt(String cipherText, String key) throws Exception {
		byte[] all = Base64.getDecoder().decode(cipherText);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// The first 12 decoded bytes are the IV; the rest, ciphertext plus tag, go to doFinal.
		cipher.init(Cipher.DECRYPT_MODE, toKey(key), new GCMParameterSpec(TAG_BITS, all, 0, IV_LENGTH));
		return new String(cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), StandardCharsets.UTF_8);
	}

	private static SecretKeySpec toKey(String key) {
		return new SecretKeySpec(Base64.getDecoder().decode(key), ALGORITHM);
	}
}
