/*
 * Passes strings and byte arrays straight through to android.util.Base64, with the same flag
 * values and results.
 */
package com.brilania.android.utils;

/**
 * Base64 编解码，flags 同 android.util.Base64
 */
public class Base64 {

	public static String encodeToString(byte[] input, int flags) {
		return android.util.Base64.encodeToString(input, flags);
	}

	public static byte[] decode(String str, int flags) {
		return android.util.Base64.decode(str, flags);
	}
}
