/*
 * Encrypts or decrypts a byte array with DESede under a caller-supplied key; both directions share
 * one helper that prints any failure and returns null.
 */
package com.brilania.android.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES（DESede）加解密，密钥24字节；出错时返回 null
 */
public class ThreeDES {
	private static final String Algorithm = "DESede";

	public static byte[] encryptMode(byte[] keybyte, byte[] src) {
		return doFinal(Cipher.ENCRYPT_MODE, keybyte, src);
	}

	public static byte[] decryptMode(byte[] keybyte, byte[] src) {
		return doFinal(Cipher.DECRYPT_MODE, keybyte, src);
	}

	/**
	 * A key or input the cipher rejects ends in the catch, so callers must handle a null result.
	 */
	private static byte[] doFinal(int mode, byte[] keybyte, byte[] src) {
		try {
			Cipher c1 = Cipher.getInstance(Algorithm);
			c1.init(mode, new SecretKeySpec(keybyte, Algorithm));
			return c1.doFinal(src);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
