/*
 * Stand-in for the scan backend server (扫码终端后台), a server that cannot be had.
 * Answers what com.brilania.android.utils.Task sends to /scan (form field "data" holding
 * {"request":{"header":{..},"body":{..}}}) in the form FAnalysis reads, serves the message
 * page (/message?id=..&logId=..) and the update package (/apk/ScanClientAndroid.apk).
 * Works on its own data file, loaded at start and changed in memory only; a date value
 * starting with "TODAY" gets today's date in its place at load.
 */
package com.brilania.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanServer {
	/** 拒绝请求：status 1，message 作为 desc */
	private static class Refused extends RuntimeException {
		Refused(String desc) {
			super(desc);
		}
	}

	private final HttpServer mServer;
	private final JSONObject mData;

	private ScanServer(int port, String dataPath) throws IOException {
		try {
			mData = new JSONObject(new String(Files.readAllBytes(Paths.get(dataPath)), StandardCharsets.UTF_8));
			fillToday(mData, now().substring(0, 10));
		} catch (JSONException e) {
			throw new IOException("bad data file " + dataPath, e);
		}
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public static ScanServer start(int port, String dataPath) throws IOException {
		return new ScanServer(port, dataPath);
	}

	public void stop() {
		mServer.stop(0);
	}

	/** 内存中的数据（测试可查看或修改） */
	public JSONObject data() {
		return mData;
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			switch (ex.getRequestURI().getPath()) {
			case "/scan":
				scan(ex);
				break;
			case "/message":
				message(ex);
				break;
			case "/apk/ScanClientAndroid.apk":
				apk(ex);
				break;
			default:
				send(ex, 404, "text/plain", new byte[0]);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private void scan(HttpExchange ex) throws IOException, JSONException {
		String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String data = param(form, "data");
		String answer = answer(data == null ? "" : data, ex.getRequestHeaders().getFirst("deviceId"),
				ex.getRequestHeaders().getFirst("Host")).toString();
		send(ex, 200, "application/json; charset=UTF-8", answer.getBytes(StandardCharsets.UTF_8));
	}

	private void message(HttpExchange ex) throws IOException, JSONException {
		String id = param(ex.getRequestURI().getRawQuery(), "id");
		for (Iterator<String> it = mData.getJSONObject("merchants").keys(); it.hasNext();) {
			JSONArray msgs = merchant(it.next()).optJSONArray("messages");
			for (int i = 0; msgs != null && i < msgs.length(); i++) {
				JSONObject msg = msgs.getJSONObject(i);
				if (msg.optString("messageid").equals(id)) {
					msg.put("isRead", 1);
					String title = html(msg.optString("title"));
					send(ex, 200, "text/html; charset=UTF-8", ("<html><head><meta charset=\"UTF-8\"><title>"
							+ title + "</title></head><body><h3>" + title + "</h3><p>"
							+ html(msg.optString("createTime")) + "</p><p>" + html(msg.optString("description"))
							+ "</p></body></html>").getBytes(StandardCharsets.UTF_8));
					return;
				}
			}
		}
		send(ex, 404, "text/html; charset=UTF-8",
				"<html><body>消息不存在</body></html>".getBytes(StandardCharsets.UTF_8));
	}

	private void apk(HttpExchange ex) throws IOException {
		// 不是真正的安装包：用版本号文字填满 apkSize 个字节
		byte[] unit = ("ScanClientAndroid " + mData.optString("version") + " stand-in package\n")
				.getBytes(StandardCharsets.UTF_8);
		byte[] apk = new byte[mData.optInt("apkSize", 4096)];
		for (int i = 0; i < apk.length; i++) {
			apk[i] = unit[i % unit.length];
		}
		send(ex, 200, "application/vnd.android.package-archive", apk);
	}

	private JSONObject answer(String data, String deviceId, String host) throws JSONException {
		String type = "";
		String merchantId = "";
		String status = "0";
		String desc = "成功";
		JSONObject out = new JSONObject();
		try {
			JSONObject request = new JSONObject(data).getJSONObject("request");
			type = request.getJSONObject("header").optString("type");
			JSONObject body = request.optJSONObject("body");
			body = body == null ? new JSONObject() : body;
			merchantId = body.optString("merchantId");
			JSONObject merchant = merchant(merchantId);
			switch (type) {
			case "LOGIN":
				merchantId = login(body, out);
				break;
			case "GETDEVICEID":
				if (deviceId == null || deviceId.isEmpty()) {
					throw new Refused("该终端未登记");
				}
				out.put("deviceId", deviceId);
				break;
			case "VERIFY":
				verify(findVoucher(merchant, body), out);
				break;
			case "USEBARCODE":
				use(merchant, findVoucher(merchant, body), body, out);
				break;
			case "COUPONLIST":
				page(out, "consume", search(merchant.optJSONArray("coupons"), body, "id", true, false), body);
				break;
			case "SENDLOG":
				page(out, "consume", search(merchant.optJSONArray("sendLog"), body, "id", false, true), body);
				break;
			case "USERECORD":
				page(out, "consume", search(merchant.optJSONArray("useRecords"), body, "barcode", false, true), body);
				break;
			case "SENDMAR":
				sendMar(merchant, body);
				desc = "发送成功";
				break;
			case "MESSAGE":
				List<JSONObject> msgs = new ArrayList<JSONObject>();
				JSONArray all = array(merchant, "messages");
				for (int i = 0; i < all.length(); i++) {
					if (body.optInt("isRead", -1) != 0 || all.getJSONObject(i).optInt("isRead") == 1) {
						msgs.add(all.getJSONObject(i));
					}
				}
				page(out, "msgs", msgs, body);
				break;
			case "CHECKUPDATE":
				out.put("needupdate", mData.optString("version"));
				out.put("url", "http://" + host + "/apk/");
				break;
			default:
				throw new Refused("不支持的请求类型");
			}
		} catch (Refused e) {
			status = "1";
			desc = e.getMessage();
		} catch (JSONException | RuntimeException e) {
			status = "1";
			desc = "请求数据错误";
		}
		JSONObject header = new JSONObject().put("status", status).put("desc", desc)
				.put("merchantId", merchantId).put("type", type);
		JSONObject response = new JSONObject().put("header", header)
				.put("body", status.equals("0") ? out : new JSONObject());
		return new JSONObject().put("response", response);
	}

	private String login(JSONObject body, JSONObject out) throws JSONException {
		JSONArray users = mData.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject user = users.getJSONObject(i);
			if (user.getString("name").equals(body.optString("name"))) {
				if (!user.getString("password").equals(body.optString("password"))) {
					throw new Refused("登录用户名或密码错误!");
				}
				int unread = 0;
				JSONArray msgs = array(merchant(user.getString("merchantId")), "messages");
				for (int j = 0; j < msgs.length(); j++) {
					unread += msgs.getJSONObject(j).optInt("isRead") == 0 ? 1 : 0;
				}
				out.put("unMsgSize", unread);
				out.put("isSendMar", user.optBoolean("isSendMar"));
				return user.getString("merchantId");
			}
		}
		throw new Refused("该用户不存在!");
	}

	/** T 码按辅助码找券，其余按券号找 */
	private JSONObject findVoucher(JSONObject merchant, JSONObject body) throws JSONException {
		String assist = body.optString("assist");
		String key = assist.isEmpty() ? "barcode" : "assistCode";
		String value = assist.isEmpty() ? body.optString("barcode") : assist;
		JSONArray vouchers = array(merchant, "vouchers");
		for (int i = 0; i < vouchers.length(); i++) {
			if (!value.isEmpty() && vouchers.getJSONObject(i).optString(key).equals(value)) {
				return vouchers.getJSONObject(i);
			}
		}
		throw new Refused("该券不存在");
	}

	private void verify(JSONObject voucher, JSONObject out) throws JSONException {
		if (new BigDecimal(voucher.getString("remain")).signum() <= 0) {
			throw new Refused("该券已使用完");
		}
		if (voucher.getString("endDate").substring(0, 10).compareTo(now().substring(0, 10)) < 0) {
			throw new Refused("该券已过期");
		}
		for (String k : new String[] { "type", "typeName", "name", "barcode", "startDate", "endDate", "desc",
				"remain", "discountRate", "fixFee", "amountflag", "revalide" }) {
			out.put(k, voucher.optString(k));
		}
		if (voucher.has("fdflag")) {
			out.put("fdflag", voucher.getString("fdflag"));
		}
	}

	private void use(JSONObject merchant, JSONObject voucher, JSONObject body, JSONObject out)
			throws JSONException {
		boolean balance = voucher.getString("type").equals("1");
		String amount = balance ? body.optString("amount") : "1";
		String now = now();
		try {
			verify(voucher, new JSONObject());
			if (voucher.optString("revalide").equals("1")
					&& !voucher.optString("secondCode").equals(body.optString("revalideCode"))) {
				throw new Refused("二次验证码错误");
			}
			BigDecimal used = amount.matches("\\d+(\\.\\d+)?") ? new BigDecimal(amount) : BigDecimal.ZERO;
			if (used.signum() <= 0) {
				throw new Refused("消费金额格式错误");
			}
			BigDecimal remain = new BigDecimal(voucher.getString("remain"));
			if (used.compareTo(remain) > 0) {
				throw new Refused("余额不足");
			}
			voucher.put("remain", remain.subtract(used).toPlainString());
		} catch (Refused e) {
			record(merchant, voucher, now, "失败", amount);
			throw e;
		}
		record(merchant, voucher, now, "成功", amount);
		out.put("isPrint", voucher.optBoolean("isPrint"));
		out.put("printNum", voucher.optInt("printNum"));
		// 券自带小票内容时用它，否则按本次消费生成
		out.put("printContent", voucher.has("printContent") ? voucher.getString("printContent") : voucher.optString("name") + "\n券号：" + voucher.optString("barcode")
				+ (balance ? "\n消费金额：" + amount + "元\n余额：" + voucher.getString("remain") + "元"
						: "\n使用次数：1\n剩余次数：" + voucher.getString("remain"))
				+ "\n时间：" + now + "\n");
	}

	private static void record(JSONObject merchant, JSONObject voucher, String date, String result, String amount)
			throws JSONException {
		array(merchant, "useRecords").put(new JSONObject().put("name", voucher.optString("name"))
				.put("barcode", voucher.optString("barcode")).put("date", date).put("result", result)
				.put("type", voucher.optString("category")).put("amount", amount));
	}

	private void sendMar(JSONObject merchant, JSONObject body) throws JSONException {
		JSONArray coupons = array(merchant, "coupons");
		for (int i = 0; i < coupons.length(); i++) {
			JSONObject coupon = coupons.getJSONObject(i);
			if (coupon.optString("id").equals(body.optString("couponId"))) {
				String phone = body.optString("phone");
				if (!phone.matches("1\\d{10}")) {
					throw new Refused("手机号码格式不正确");
				}
				array(merchant, "sendLog").put(new JSONObject().put("id", coupon.getString("id"))
						.put("name", coupon.optString("name")).put("type", coupon.optString("type"))
						.put("date", now()).put("phone", phone));
				return;
			}
		}
		throw new Refused("该优惠券不存在");
	}

	/**
	 * 按类型（-1 全部）、关键字（名称或编码包含）和日期筛选；记录按日期当天，
	 * 商家券按 createDate ≤ 当天 ≤ expireDate。记录新的在前。
	 */
	private List<JSONObject> search(JSONArray items, JSONObject body, String codeKey, boolean period,
			boolean newestFirst) throws JSONException {
		String type = body.optString("type", "-1");
		String keyword = body.optString("keyword");
		String date = body.optString("date");
		String day = date.length() >= 10 ? date.substring(0, 10) : date;
		List<JSONObject> hits = new ArrayList<JSONObject>();
		for (int n = 0; items != null && n < items.length(); n++) {
			JSONObject item = items.getJSONObject(newestFirst ? items.length() - 1 - n : n);
			if (!type.equals("-1") && !type.isEmpty() && !type.equals(item.optString("type"))) {
				continue;
			}
			if (!item.optString("name").contains(keyword) && !item.optString(codeKey).contains(keyword)) {
				continue;
			}
			if (!day.isEmpty() && (period ? day.compareTo(day(item, "createDate")) < 0
					|| day.compareTo(day(item, "expireDate")) > 0 : !day.equals(day(item, "date")))) {
				continue;
			}
			hits.add(item);
		}
		return hits;
	}

	/** startIndex 是页号：取 [startIndex*maxRow, (startIndex+1)*maxRow) */
	private static void page(JSONObject out, String key, List<JSONObject> items, JSONObject body)
			throws JSONException {
		int maxRow = body.optInt("maxRow", 10) > 0 ? body.optInt("maxRow", 10) : 10;
		int from = Math.max(0, body.optInt("startIndex", 0)) * maxRow;
		if (from >= items.size()) {
			throw new Refused("没有更多记录");
		}
		JSONArray page = new JSONArray();
		for (int i = from; i < Math.min(items.size(), from + maxRow); i++) {
			page.put(items.get(i));
		}
		out.put(key, page);
	}

	private JSONObject merchant(String merchantId) throws JSONException {
		JSONObject merchant = mData.getJSONObject("merchants").optJSONObject(merchantId);
		return merchant == null ? new JSONObject() : merchant;
	}

	private static JSONArray array(JSONObject merchant, String name) throws JSONException {
		if (!merchant.has(name)) {
			merchant.put(name, new JSONArray());
		}
		return merchant.getJSONArray(name);
	}

	private static String day(JSONObject item, String key) {
		String s = item.optString(key);
		return s.length() >= 10 ? s.substring(0, 10) : s;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** 把以 TODAY 开头的字符串值换成今天的日期 */
	private static void fillToday(Object o, String today) throws JSONException {
		if (o instanceof JSONObject) {
			JSONObject obj = (JSONObject) o;
			List<String> keys = new ArrayList<String>();
			for (Iterator<String> it = obj.keys(); it.hasNext();) {
				keys.add(it.next());
			}
			for (String k : keys) {
				Object v = obj.get(k);
				if (v instanceof String && ((String) v).startsWith("TODAY")) {
					obj.put(k, today + ((String) v).substring(5));
				} else {
					fillToday(v, today);
				}
			}
		} else if (o instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) o).length(); i++) {
				fillToday(((JSONArray) o).get(i), today);
			}
		}
	}

	private static String param(String query, String name) {
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void send(HttpExchange ex, int code, String contentType, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		String path = args.length > 1 ? args[1] : "stubs/data/scan-server.json";
		start(port, path);
		System.out.println("ScanServer on http://127.0.0.1:" + port + "/scan");
	}
}
