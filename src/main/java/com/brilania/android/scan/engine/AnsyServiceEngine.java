package com.brilania.android.scan.engine;

import android.content.SharedPreferences;

import com.brilania.android.scan.activity.R;
import com.brilania.android.scan.activity.ScanClientApplication;
import com.brilania.android.utils.FConstant;
import com.brilania.android.utils.Task;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫码服务端接口：组装请求，交给 Task 异步发送
 */
public class AnsyServiceEngine {
	/** 等待框按返回键后，丢弃本次请求结果 */
	public static boolean KEY_CANCEL = false;

	public static boolean isSave = false;
	public static String user_name;
	public static String user_pas;
	public static boolean isDev = false;
	public static String merchantId;
	public static String deviceID;
	public static boolean hasDeviceID = false;
	public static String uiSign;

	/** 读取 ScanClientProperties 中保存的登录信息和终端编号 */
	public static void initEngine(SharedPreferences prefs) {
		isSave = prefs.getBoolean("save", false);
		user_name = prefs.getString("name", "");
		user_pas = prefs.getString("pas", "");
		isDev = prefs.getBoolean("dev", false);
		merchantId = prefs.getString("merchantId", null);
		deviceID = prefs.getString("deverdeID", null);
		hasDeviceID = deviceID != null;
	}

	public static void setMerchantId(SharedPreferences prefs) {
		merchantId = prefs.getString("merchantId", null);
	}

	public static String getMainUrl() {
		return ScanClientApplication.getInstance().getString(R.string.SCAN_SERVICE_URL);
	}

	public static String getMessageUrl() {
		return ScanClientApplication.getInstance().getString(R.string.SCAN_MESSAGE_URL);
	}

	public static void login(String name, String password, boolean dev, String phoneInfo,
			AnsyServiceCallback callback) {
		JSONObject info;
		try {
			info = new JSONObject("{" + phoneInfo + "}");
		} catch (JSONException e) {
			info = new JSONObject();
		}
		send(FConstant.TYPE_LOGIN, "LOGIN", body("name", name, "password", password, "isDev", dev,
				"phoneInfo", info), callback);
	}

	public static void getDeviceID(AnsyServiceCallback callback) {
		send(FConstant.TYPE_GETDEVICEID, "GETDEVICEID", new JSONObject(), callback);
	}

	public static void voucher(String code, AnsyServiceCallback callback) {
		send(FConstant.TYPE_VERIFY, "VERIFY", body("merchantId", merchantId, "barcode", code), callback);
	}

	/**
	 * 扫描得到的码：T码时 assist 的值 "assistCode" 由 Task 换成银河返回的辅助码
	 */
	public static void voucher(String code, AnsyServiceCallback callback, String codeType) {
		JSONObject body = "TCODE".equalsIgnoreCase(codeType) ? body("assist", "assistCode") : new JSONObject();
		put(body, "merchantId", merchantId, "barcode", code, "codeType", codeType);
		send(FConstant.TYPE_VERIFY, "VERIFY", body, callback, code, codeType);
	}

	public static void cerifyVoucher(String barcode, String assist, String amount, String revalideCode,
			String points, AnsyServiceCallback callback) {
		send(FConstant.TYPE_USEBARCODE, "USEBARCODE", body("merchantId", merchantId, "barcode", barcode,
				"assist", assist, "amount", amount, "revalideCode", revalideCode, "points", points), callback);
	}

	public static void getCouponList(String keyword, String type, String date, int startIndex, int maxRow,
			AnsyServiceCallback callback) {
		search("COUPONLIST", keyword, type, date, startIndex, maxRow, callback);
	}

	public static void searchSendLog(String keyword, String type, String date, int startIndex, int maxRow,
			AnsyServiceCallback callback) {
		search("SENDLOG", keyword, type, date, startIndex, maxRow, callback);
	}

	public static void selectRecord(String keyword, String type, String date, int startIndex, int maxRow,
			AnsyServiceCallback callback) {
		search("USERECORD", keyword, type, date, startIndex, maxRow, callback);
	}

	public static void sendMar(String couponId, String phone, AnsyServiceCallback callback) {
		send(FConstant.TYPE_SEARCH, "SENDMAR", body("merchantId", merchantId, "couponId", couponId,
				"phone", phone), callback);
	}

	public static void getMessage(int startIndex, int maxRow, int isRead, AnsyServiceCallback callback) {
		send(FConstant.TYPE_SEARCHMESSAGE, "MESSAGE", body("merchantId", merchantId, "startIndex", startIndex,
				"maxRow", maxRow, "isRead", isRead), callback);
	}

	private static void search(String type, String keyword, String codeType, String date, int startIndex,
			int maxRow, AnsyServiceCallback callback) {
		send(FConstant.TYPE_SEARCH, type, body("merchantId", merchantId, "keyword", keyword, "type", codeType,
				"date", date, "startIndex", startIndex, "maxRow", maxRow), callback);
	}

	/** 请求格式同 Task.checkVer：{'request':{'header':{'ver':..,'type':..},'body':{..}}} */
	private static void send(int taskType, String type, JSONObject body, AnsyServiceCallback callback,
			String... extra) {
		String json = "{'request':{'header':{'ver':'" + FConstant.VER + "','type':'" + type + "'},'body':"
				+ body + "}}";
		String[] params = new String[extra.length + 1];
		params[0] = json;
		System.arraycopy(extra, 0, params, 1, extra.length);
		new Task(taskType, callback).execute(params);
	}

	private static JSONObject body(Object... keyValues) {
		return put(new JSONObject(), keyValues);
	}

	private static JSONObject put(JSONObject json, Object... keyValues) {
		try {
			for (int i = 0; i < keyValues.length; i += 2) {
				json.put((String) keyValues[i], keyValues[i + 1]);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
