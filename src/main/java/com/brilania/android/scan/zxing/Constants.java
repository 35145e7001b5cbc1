/*
 * String key names shared across the scanning code: code, codeType, result, flag.
 */
package com.brilania.android.scan.zxing;

public class Constants {

	public final static String CODE = "code";
	public final static String CODE_TYPE = "codeType";
	public final static String RESULT = "result";
	public final static String FLAG = "flag";
}
