package com.telmemex.isuper.quickcontrol.util;

import com.telmemex.isuper.quickcontrol.ControllApp;

public class EncryptDecryptData {

	// password is the fixed value
	public static String aesEncrypt(String content) {
		// Returns the native output as hex text, two characters per byte; content is encoded with
		// the platform default charset.
		byte[] tempDeskey;
		String desKey = "AES_KEY_PLACEHOLDER";
		tempDeskey = getDefaultKey(desKey);
		byte[] secret = ControllApp.helloJNI.aesEncodeByte(content.getBytes(),
				tempDeskey, content.getBytes().length, tempDeskey.length);
		return CommonUtil.bytesToHexString(secret, secret.length);
	}

	/**
	 * Builds a 32-byte key from the given string, each byte taken modulo 32
	 * and the rest left as zero.
	 */
	public static byte[] getDefaultKey(String keys) {
		byte[] key = keys.getBytes();
		byte[] realkey = new byte[32];
		for (int i = 0; i < realkey.length; i++) {
			realkey[i] = 0;
		}
		// A string over 32 bytes throws ArrayIndexOutOfBoundsException; bytes are signed, so 'A'
		// (65) gives 1 but -1 gives -1.
		for (int i = 0; i < key.length; i++) {
			realkey[i] = (byte) (key[i] % 32);
		}
		return realkey;
	}

	// password is the fixed value
	public static String aesDecrypt(String content) {
		byte[] tempDeskey;
		byte[] encrypted = CommonUtil.hexStringToByte(content);
		String desKey = "AES_KEY_PLACEHOLDER";
		tempDeskey = getDefaultKey(desKey);
		byte[] decryptBody = ControllApp.helloJNI.aesDecodeByte(
				encrypted, tempDeskey, encrypted.length,
				tempDeskey.length);

		// A null from the native decoder is returned as null.
		if (decryptBody != null) {
			return CommonUtil
					.decodeHexToString(CommonUtil.bytesToHexString(decryptBody,
							decryptBody.length));
		}
		return null;
	}
}
