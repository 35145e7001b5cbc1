/*
 * Stand-in for the IxtaTia barcode service (银河验码服务), a server that cannot be had.
 * Speaks the XML + 3DES + Base64 protocol of cn.ixtatia.barcode.IxtaTiaServiceTask:
 * GetSerialNo registers a terminal per IMEI, GetAuthInfo gives its auth info and the
 * verify URL, GetBarcodeDetail resolves a T-code to its assist code from the data file.
 * ValidDecoder (the decoder licence) is always refused. Terminals live in memory.
 */
package com.brilania.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class IxtaTiaServer {
	private static final Pattern NODE = Pattern.compile("<(\\w+)>([^<]*)</\\1>");

	private final HttpServer mServer;
	private final JSONObject mBarcodes;
	/** IMEI -> terminal number */
	private final Map<String, String> mSerials = new HashMap<String, String>();
	/** terminal number -> 16 characters of auth info */
	private final Map<String, String> mAuthInfos = new HashMap<String, String>();
	private final SecureRandom mRandom = new SecureRandom();

	private IxtaTiaServer(int port, String dataPath) throws IOException {
		try {
			mBarcodes = new JSONObject(new String(Files.readAllBytes(Paths.get(dataPath)),
					StandardCharsets.UTF_8)).getJSONObject("barcodes");
		} catch (JSONException e) {
			throw new IOException("bad data file " + dataPath, e);
		}
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public static IxtaTiaServer start(int port, String dataPath) throws IOException {
		return new IxtaTiaServer(port, dataPath);
	}

	public void stop() {
		mServer.stop(0);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String req = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String res;
		try {
			res = answer(req, ex.getRequestHeaders().getFirst("Host"));
		} catch (GeneralSecurityException | RuntimeException e) {
			res = refuse("请求数据错误");
		}
		byte[] bytes = res.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	private String answer(String req, String host) throws GeneralSecurityException {
		String type = node("Cid", req);
		String tid = node("Tid", req);
		String mid = node("Mid", req);
		if ("ValidDecoder".equals(type)) {
			return refuse("解码库授权无效");
		}
		String authInfo = null;
		byte[] key;
		if ("GetSerialNo".equals(type)) {
			key = md5(mid);
		} else if ("GetAuthInfo".equals(type) || "GetBarcodeDetail".equals(type)) {
			if (tid == null || !mSerials.containsValue(tid)) {
				return refuse("终端未注册");
			}
			authInfo = mAuthInfos.get(tid);
			if ("GetBarcodeDetail".equals(type)) {
				if (authInfo == null) {
					return refuse("终端未获取授权信息");
				}
				key = authInfo.getBytes(StandardCharsets.UTF_8);
			} else {
				key = md5(tid + mid);
			}
		} else {
			return refuse("不支持的请求类型");
		}
		key = tripleKey(key);

		// 解密请求体，按顺序取参数值，核对签名
		String body = new String(des(Cipher.DECRYPT_MODE, key,
				Base64.getMimeDecoder().decode(node("B", req))), StandardCharsets.UTF_8);
		Map<String, String> params = new HashMap<String, String>();
		List<String> values = new ArrayList<String>();
		Matcher m = NODE.matcher(body);
		while (m.find()) {
			params.put(m.group(1), m.group(2));
			values.add(m.group(2));
		}
		StringBuilder sign = new StringBuilder();
		for (String v : values) {
			sign.append(v);
		}
		if (tid != null) {
			sign.append(tid);
		}
		sign.append(mid);
		if ("GetBarcodeDetail".equals(type)) {
			sign.append(authInfo);
		}
		byte[] si = Base64.getMimeDecoder().decode(String.valueOf(node("Si", req)));
		if (!MessageDigest.isEqual(si, MessageDigest.getInstance("MD5").digest(
				sign.toString().getBytes(StandardCharsets.UTF_8)))) {
			return refuse("签名验证失败");
		}

		String content;
		if ("GetSerialNo".equals(type)) {
			String imei = params.get("Did");
			if (imei == null || imei.isEmpty()) {
				return refuse("缺少终端IMEI");
			}
			String sn = mSerials.get(imei);
			if (sn == null) {
				sn = String.format("8600%08d", mSerials.size() + 1);
				mSerials.put(imei, sn);
			}
			content = "<Sn>" + sn + "</Sn>";
		} else if ("GetAuthInfo".equals(type)) {
			if (authInfo == null) {
				authInfo = String.format("%016x", mRandom.nextLong());
				mAuthInfos.put(tid, authInfo);
			}
			if (host == null) {
				host = "127.0.0.1:" + mServer.getAddress().getPort();
			}
			content = authInfo + "http://" + host + "/detail";
		} else {
			String assist = mBarcodes.optString(String.valueOf(params.get("Bc")), null);
			if (assist == null) {
				return refuse("条码不存在或已失效");
			}
			content = "<Bc>" + assist + "</Bc>";
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Res><H><Sc>1</Sc></H><B>"
				+ Base64.getEncoder().encodeToString(des(Cipher.ENCRYPT_MODE, key,
						content.getBytes(StandardCharsets.UTF_8)))
				+ "</B></Res>";
	}

	private static String refuse(String msg) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Res><H><Sc>0</Sc><Msg>" + msg
				+ "</Msg></H></Res>";
	}

	private static String node(String name, String text) {
		int start = text.indexOf("<" + name + ">");
		int end = text.indexOf("</" + name + ">");
		return start < 0 || end < start ? null : text.substring(start + name.length() + 2, end);
	}

	private static byte[] md5(String s) throws GeneralSecurityException {
		return MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
	}

	/** 与客户端相同：取前16字节，再接前8字节，共24字节 */
	private static byte[] tripleKey(byte[] key) {
		byte[] k = new byte[24];
		System.arraycopy(key, 0, k, 0, 16);
		System.arraycopy(key, 0, k, 16, 8);
		return k;
	}

	private static byte[] des(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("DESede");
		c.init(mode, new SecretKeySpec(key, "DESede"));
		return c.doFinal(data);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18081;
		String path = args.length > 1 ? args[1] : "stubs/data/ixtatia-server.json";
		start(port, path);
		System.out.println("IxtaTiaServer on http://127.0.0.1:" + port + "/ixtatia");
	}
}
