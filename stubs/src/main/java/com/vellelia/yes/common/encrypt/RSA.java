/*
 * Stand-in (stubs/) for the Yigo platform's RSA helper: RSA/ECB/PKCS1Padding over the JDK, keys as
 * Base64 of their X.509 (public) / PKCS#8 (private) encodings; data longer than one block is done
 * block by block.
 */
package com.vellelia.yes.common.encrypt;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

public class RSA {
	private static final String ALGORITHM = "RSA";
	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	/**
	 * A new key pair: [0] public key, [1] private key, both Base64.
	 */
	public static String[] newKeyPair() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance(ALGORITHM);
		gen.initialize(2048);
		KeyPair pair = gen.generateKeyPair();
		Base64.Encoder enc = Base64.getEncoder();
		return new String[] { enc.encodeToString(pair.getPublic().getEncoded()),
				enc.encodeToString(pair.getPrivate().getEncoded()) };
	}

	public byte[] encryptByPublic(byte[] data, String publicKey) throws Exception {
		Key key = KeyFactory.getInstance(ALGORITHM)
				.generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(publicKey)));
		return run(Cipher.ENCRYPT_MODE, key, data);
	}

	public byte[] decryptByPrivate(byte[] data, String privateKey) throws Exception {
		Key key = KeyFactory.getInstance(ALGORITHM)
				.generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(privateKey)));
		return run(Cipher.DECRYPT_MODE, key, data);
	}

	private byte[] run(int mode, Key key, byte[] data) throws Exception {
		int size = ((RSAKey) key).getModulus().bitLength() / 8;
		int block = mode == Cipher.ENCRYPT_MODE ? size - 11 : size;
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, key);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < data.length; i += block) {
			out.write(cipher.doFinal(data, i, Math.min(block, data.length - i)));
		}
		return out.toByteArray();
	}
}
