/*
 * App-wide constants: spinner and record labels, integer request-type codes, and the client
 * version strings.
 */
package com.brilania.android.utils;

public class FConstant {

	/**
	 * typeToText indexes this array, so its order must match that method's mapping.
	 */
	public final static String SPINNER_TYPE[] = { "全部", "代金凭证", "折扣凭证",
			"身份凭证" };
	public final static String METHOD_TYPE[] = { "消费记录", "发码记录", "商家凭证" };
	public final static int TYPE_LOGIN = 1;
	public final static int TYPE_VERIFY = 2;
	public final static int TYPE_USEBARCODE = 3;
	public final static int TYPE_SEARCH = 4;
	public final static int TYPE_GETDEVICEID = 5;
	public final static int TYPE_GETSERVERURL = 6;
	public final static int TYPE_SEARCHMESSAGE = 7;
	// 发码码值
	public static String CodeId = null;
	public final static String VER = "0.0.1";
	// 版本号
	public final static  String VERSION = "2.0";
	/**
	 * 升级Apk名称
	 * */
	public static String apk_name = "ScanClientAndroid.apk";
}
