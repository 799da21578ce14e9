/*
 * Stand-in for the app's native AES library (libhello, reached through JNI): the same two calls,
 * done with the JVM's own AES (32-byte key, ECB, PKCS#5 padding). Not the original library.
 */
package com.example.aestest;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class HelloJNI {

	public byte[] aesEncodeByte(byte[] data, byte[] key, int dataLen, int keyLen) {
		return run(Cipher.ENCRYPT_MODE, data, key, dataLen, keyLen);
	}

	/** Returns the plain bytes without padding, or null when the data does not decrypt. */
	public byte[] aesDecodeByte(byte[] data, byte[] key, int dataLen, int keyLen) {
		return run(Cipher.DECRYPT_MODE, data, key, dataLen, keyLen);
	}

	private byte[] run(int mode, byte[] data, byte[] key, int dataLen, int keyLen) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key, keyLen), "AES"));
			return cipher.doFinal(data, 0, dataLen);
		} catch (Exception e) {
			return null;
		}
	}
}
