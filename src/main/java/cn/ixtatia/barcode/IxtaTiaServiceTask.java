/*
 * Obtains activation data from a remote service and hands it to the native decoder, and separately
 * looks up scanned codes. initIxtaTiaService must run first: it sets the static URL, handler,
 * context and preferences, and reloads cached device ID, auth info and verify URL. doInBackground
 * fetches any missing cached values through GetSerialNo and GetAuthInfo, stores them, then sends
 * ValidDecoder and returns its Vc node, which onPostExecute passes with the IMEI to
 * DecodeHandler.initTDecode, re-running the task on failure. Each request body holds a
 * 3DES-encrypted payload and a Base64 MD5 signature, and each reply is decrypted with the same
 * request key.
 */
package cn.ixtatia.barcode;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.brilania.android.scan.activity.LoginActivity;
import com.brilania.android.scan.activity.R;
import com.brilania.android.utils.Base64;
import com.brilania.android.utils.FConstant;
import com.brilania.android.utils.ThreeDES;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

@SuppressLint("SimpleDateFormat")
public class IxtaTiaServiceTask extends AsyncTask<String, String, String> {
	/**
	 * One call's state: the key and body are derived lazily on the first getBody and then reused,
	 * so the reply is decrypted with the key that encrypted the request.
	 */
	static class IxtaTiaClientRequest {
		long timeStamp;
		String[] params;
		byte[] key;
		String sign;
		String contentXml;
		String deviceId;
		private String barcodeID;
		IxtaTiaClientRequestType type;

		public IxtaTiaClientRequest(IxtaTiaClientRequestType type) {
			this.type = type;
			// The one timestamp feeds the Mid header, the formatted Ts parameter, the key and the
			// signature.
			this.timeStamp = System.currentTimeMillis();
			this.sign = null;
			this.contentXml = null;
		}

		public IxtaTiaClientRequest(IxtaTiaClientRequestType type, String barcodeID) {
			this(type);
			this.barcodeID = barcodeID;
		}

		/**
		 * 获取加密密码，注意长度
		 */
		void generateKeyAndParams() throws NoSuchAlgorithmException {
			// The key is built only once; a second call would otherwise rebuild and re-expand an
			// already 24-byte key.
			if (key == null) {
				switch (type) {
				case GetSerialNo:
					// No device ID exists yet, so the key is MD5 of the timestamp digits alone,
					// and a null deviceId drops the Tid header and leaves it out of the signature.
					key = MessageDigest.getInstance("MD5").digest(
							String.valueOf(this.timeStamp).getBytes());
					deviceId = null;
					params = new String[] { "Ts",
							sdf.format(new Date(timeStamp)),
							"Bc", BATCH_ID, "Did", IMEI };
					break;
				case GetAuthInfo:
					deviceId = DEVICE_ID;
					params = new String[] { "Ts", sdf.format(new Date(timeStamp)) };
					// Key is MD5 of the device ID followed by the timestamp digits, e.g. "D1" and
					// 5 hash the string "D15".
					key = MessageDigest.getInstance("MD5").digest(
							(deviceId + timeStamp).getBytes());
					break;
				case ValidDecoder:
					deviceId = DEVICE_ID;
					params = new String[] { "Ts",
							sdf.format(new Date(timeStamp)),
							"Did", DECODE_LIB_ID, "Eid", IMEI };
					// The auth info string's bytes are the key here, so they need at least 16
					// bytes for the copy below.
					key = AUTH_INFO.getBytes();
					break;
				case GetBarcodeDetail:
					deviceId = DEVICE_ID;
					params = new String[] { "Ts",
							sdf.format(new Date(timeStamp)),
							"Bc", this.barcodeID, "Bt", "1" };
					key = AUTH_INFO.getBytes();
				default:
					break;
				}
				// 3DES needs a 24-byte key: first 16 bytes followed by the first 8 again
				byte[] temp = new byte[24];
				// MD5 yields exactly 16 bytes; the 24-byte result has the layout K1 K2 K1 from two
				// 8-byte halves.
				System.arraycopy(key, 0, temp, 0, 16);
				System.arraycopy(key, 0, temp, 16, 8);
				key = temp;
			}
		}

		void generateBodyContentAndSign() throws NoSuchAlgorithmException {
			this.generateKeyAndParams();
			StringBuffer signContent = new StringBuffer();
			StringBuffer content = new StringBuffer();
			content.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><B>");
			// params alternates name and value, and the ++i consumes the value, so each pass
			// handles one pair: {"Ts","x","Bc","y"} gives <Ts>x</Ts><Bc>y</Bc> and a sign prefix
			// "xy".
			for (int i = 0; i < params.length; i++) {
				content.append("<").append(params[i]).append(">")
						.append(params[i + 1]).append("</").append(params[i])
						.append(">");
				signContent.append(params[++i]);
			}
			content.append("</B>");
			// Signature order is values, then device ID if set, then timestamp, then auth info for
			// ValidDecoder and GetBarcodeDetail only.
			if (deviceId != null) {
				signContent.append(deviceId);
			}
			signContent.append(timeStamp);
			if (type != IxtaTiaClientRequestType.GetSerialNo && type != IxtaTiaClientRequestType.GetAuthInfo) {
				signContent.append(AUTH_INFO);
			}
			sign = signContent.toString();
			contentXml = content.toString();
		}

		String getBody() throws GeneralSecurityException {
			if (sign == null || contentXml == null)
				this.generateBodyContentAndSign();
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] signBytes = sign.getBytes();
			// The header carries the enum name as Cid, Si is Base64 of MD5 over the sign string,
			// and B is Base64 of the 3DES-encrypted inner XML; every CR and LF is removed
			// afterwards, including any the encoder emits.
			return new StringBuilder(
					"<?xml version=\"1.0\" encoding=\"UTF-8\"?><Req><H><Ver>1</Ver><Cid>")
					.append(type)
					.append("</Cid>")
					.append(deviceId == null ? "" : ("<Tid>" + deviceId + "</Tid>"))
					.append("<Mid>")
					.append(timeStamp)
					.append("</Mid><Si>")
					.append(Base64.encodeToString(md.digest(signBytes), 0))
					.append("</Si></H><B>")
					.append(Base64.encodeToString(ThreeDES.encryptMode(key, this.contentXml.getBytes()), 0))
					.append("</B></Req>")
					.toString()
					.replaceAll("\r", "")
					.replaceAll("\n", "");
		}
	}

	public static enum IxtaTiaClientRequestType {
		GetSerialNo, GetAuthInfo, ValidDecoder, GetBarcodeDetail
	}

	/**
	 * Called from onPostExecute with the device ID once a non-error Vc value has arrived, before
	 * the native decoder is initialized.
	 */
	public interface IxtaTiaInitCallback {
		void IxtaTiaInitFinished(String deviceId);
	}

	private static final String TAG = IxtaTiaServiceTask.class.getSimpleName();

	/**
	 * Formats the timestamp down to milliseconds for the Ts parameter.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
	private static String URL;
	private static String BATCH_ID;
	private static String DECODE_LIB_ID;

	/**
	 * A null in any of these three cached values makes doInBackground repeat the full
	 * registration.
	 */
	private static String AUTH_INFO = null;
	private static String DEVICE_ID = null;
	private static String IMEI = null;
	private static String VERIFY_CODE_URL;

	/**
	 * Counts task re-runs after a failed native initialization; the limit is ten.
	 */
	private static int TRY_COUNT = 0;

	private static IxtaTiaInitCallback callback = null;
	private static Handler mHandler;
	private static Context context = null;
	/**
	 * doInBackground sets this on failure, and onPostExecute compares its message with the result
	 * to tell failure from success.
	 */
	public static Exception error = null;
	public static boolean isDecoderInit = false;
	private static SharedPreferences share;

	public static void initIxtaTiaService(Activity activity,
			SharedPreferences preferences, Handler handler,
			IxtaTiaInitCallback callback) {
		context = activity;
		mHandler = handler;
		URL = activity.getResources().getString(R.string.IXTATIA_SERVICE_URL);
		BATCH_ID = activity.getResources().getString(
				R.string.IXTATIA_SERVICE_BATCH_ID);
		DECODE_LIB_ID = activity.getResources().getString(
				R.string.IXTATIA_SERVICE_DECODE_LIB_ID);
		TelephonyManager tm = (TelephonyManager) activity
				.getSystemService(Activity.TELEPHONY_SERVICE);
		IMEI = tm.getDeviceId();
		share = preferences;
		
		// The cache is reused only for a non-null IMEI that matches the stored one; with no stored
		// IMEI the default is the IMEI itself, so it also matches.
		if(IMEI != null && IMEI.equals(share.getString("IMEINumber", IMEI))){
			DEVICE_ID = share.getString("deverdeID", null);
            AUTH_INFO = share.getString("IxtaTiaAuthInfo", null);	
            VERIFY_CODE_URL = share.getString("IxtaTiaCodeUrl", null);	
		}

		IxtaTiaServiceTask.callback = callback;
	}

	@Override
	protected String doInBackground(String... args) {
		String result;
		try {
			error = null;
			/** 判断是否存在本机 轧证数据 */
			if (DEVICE_ID == null || AUTH_INFO == null || VERIFY_CODE_URL == null) {
				/** 评估终端状态 */
				String content = sendRequest(new IxtaTiaClientRequest(
						IxtaTiaClientRequestType.GetSerialNo), URL);
				// getNode returns null when the Sn tag is absent, which leads to the error built
				// from Msg.
				String serialNo = getNode("Sn", content);
				if (serialNo == null) {
					String msg = getNode("Msg", content);
					throw new Exception("从银河获取终端ID错误"
							+ (msg == null ? "" : ("，" + msg)));
				} else {
					DEVICE_ID = serialNo;
				}
				/** 获取轧证数据 */
				content = sendRequest(new IxtaTiaClientRequest(
						IxtaTiaClientRequestType.GetAuthInfo), URL);
				// This reply is plain text: its first 16 characters are the auth info and
				// everything from "http:" on is the verify URL; without "http:" indexOf gives -1,
				// substring throws, and the catch below turns that into the error.
				if (content == null || content.length() < 16) {
					String msg = getNode("Msg", content);
					throw new Exception("从银河获取终端注册信息错误"
							+ (msg == null ? "" : ("，" + msg)));
				}
				AUTH_INFO = content.substring(0, 16);
				VERIFY_CODE_URL = content.substring(content.indexOf("http:"));
				
				// The IMEI is saved with the values so initIxtaTiaService can check that the cache
				// belongs to this device.
				SharedPreferences.Editor editor = share.edit();
				editor.putString("IMEINumber", IMEI);
				editor.putString("deverdeID", DEVICE_ID);
				editor.putString("IxtaTiaAuthInfo", AUTH_INFO);	
				editor.putString("IxtaTiaCodeUrl", VERIFY_CODE_URL);	
				editor.commit();
				
			}

			if (DEVICE_ID == null || AUTH_INFO == null || VERIFY_CODE_URL == null)
				throw new Exception(context.getResources().getString(
						R.string.error_message_9004));
			/** 获取解码器终端初始化信息 */
			String content = sendRequest(new IxtaTiaClientRequest(
					IxtaTiaClientRequestType.ValidDecoder), URL);
			// The Vc node is the value that onPostExecute passes to initTDecode as pMd5Code.
			result = getNode("Vc", content);
			if (result == null) {
				String msg = getNode("Msg", content);
				throw new Exception("从银河获取终端初始化信息错误"
						+ (msg == null ? "" : ("，" + msg)));
			}

		} catch (Exception e) {
			// On failure the result becomes the exception message, which onPostExecute recognizes
			// and ignores; a null message also gives a null result, which is likewise skipped.
			error = e;
			result = e.getMessage();
		}
		return result;
	}
	
	/**
	 * Sends GetBarcodeDetail to the cached verify URL, stores the returned Bc node in
	 * FConstant.CodeId and returns it; a missing or empty node throws, and every failure is logged
	 * and rethrown.
	 */
	public static String verifyTCode(String codeID)throws Exception {
            try{
                IxtaTiaClientRequest gcr = new IxtaTiaClientRequest(
						IxtaTiaClientRequestType.GetBarcodeDetail, codeID);
                String content = sendRequest(gcr,VERIFY_CODE_URL);
                String status = getNode("Bc", content);

                if (null == status || status.equals("")){
                    throw new Exception("没有取到辅助码");
                }
                FConstant.CodeId = status;
                return status;
            } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    throw e;
                }
	}
	
	
	@Override
	protected void onPostExecute(String result) {
		// Proceeds only for a real Vc value, i.e. a non-null result that differs from the stored
		// error message.
		if (result!=null && (error == null || !result.equals(error.getMessage()))) {
			if (callback != null) {
				callback.IxtaTiaInitFinished(DEVICE_ID);
			}

			boolean success = new DecodeHandler().initTDecode(IMEI.getBytes(),
					result.getBytes());
			Log.d("------->", success + "");
			if(!success){
				// For this one value a second initialization with another string is made; its
				// result is not checked and the retry logic below still runs.
				if(result.equals("9d800bba2e7d7d73671b901600af2a9b")){
					new DecodeHandler().initTDecode(IMEI.getBytes(),"9d800bba2e7d7d73671b9016af2a9b".getBytes());
				}
				// Sleeps 500 ms on the calling thread and starts a new task, up to ten times;
				// after that it posts LOADING_ERROR and still marks the decoder as initialized.
				if (TRY_COUNT < 10) {
					TRY_COUNT++;
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
					new IxtaTiaServiceTask().execute();
				}else{
					mHandler.sendEmptyMessage(LoginActivity.LOADING_ERROR);
					isDecoderInit = true;
					error = null;
				}
			}else{
				isDecoderInit = true;
				error = null;
			}
		}
	}

	/**
	 * Takes the text between the first <B> and </B>, Base64-decodes it and 3DES-decrypts it with
	 * the request's key, so that key must already be built.
	 */
	private static String getContent(String response, byte[] key) {
		byte[] byteBody = ThreeDES.decryptMode(key,
				Base64.decode(response.substring(response.indexOf("<B>") + 3, response.indexOf("</B>")), 0));
		return new String(byteBody);
	}

	/**
	 * Returns null rather than throwing: a null body or an absent closing tag (end of -1) makes
	 * substring throw, which is caught.
	 */
	private static String getNode(String nodeName, String body) {
		String s;
		try {
			// Skips the opening tag: for "Sn" the start is indexOf("<Sn>") plus 2 plus 2, i.e. the
			// first character after "<Sn>".
			int start = body.indexOf("<" + nodeName + ">") + 2 + nodeName.length();
			int end = body.indexOf("</" + nodeName + ">");
			s = body.substring(start, end);
		} catch (Exception e) {
			Log.d(TAG, "can't find node : " + nodeName, e);
			s = null;
		}
		return s;
	}

	/**
	 * Posts the request body with 15-second connect and read timeouts and joins the reply lines
	 * without separators; an Sc of "1" yields the decrypted payload, and other replies either
	 * retry or throw.
	 */
	private static String sendRequest(IxtaTiaClientRequest request, String url)
			throws Exception {
		String content;
		try {
			HttpPost httpPost = new HttpPost(url);
			DefaultHttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 15 * 1000);
			httpClient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 15 * 1000);
			httpPost.setEntity(new StringEntity(request.getBody()));
			HttpResponse httpResponse = httpClient.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				HttpEntity ent = httpResponse.getEntity();
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(ent.getContent()));
				String str;
				StringBuffer sbf = new StringBuffer();
				while ((str = bufferedReader.readLine()) != null) {
					sbf.append(str);
				}
				bufferedReader.close();
				httpClient.getConnectionManager().shutdown();
				String sc = getNode("Sc", sbf.toString());
				if ("1".equals(sc)) {
					// Resetting the counter on success gives the next failing call its full ten
					// retries.
					index = 0;
					content = getContent(sbf.toString(), request.key);
				} else {
					// One specific service message triggers a recursive retry after a one-second
					// pause, at most ten in a row; any other refusal posts LOADING_ERROR and
					// throws with the Msg text.
					if ("此终端不允许更新！".equals(getNode("Msg", sbf.toString())) && index<10) {
						index ++;
						Thread.sleep(1000);
						content = sendRequest(request, url);
					} else {
						index = 0;
						mHandler.sendEmptyMessage(LoginActivity.LOADING_ERROR);
						throw new Exception(getNode("Msg", sbf.toString()));
					}
				}
			} else {
				httpClient.getConnectionManager().shutdown();
				throw new Exception("连接银河验码服务器出错，无法扫码");
			}
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "UnsupportedEncodingException : " + e, e);
			throw new Exception(context.getResources().getString(
					R.string.error_message_9001));
		} catch (GeneralSecurityException e) {
			Log.e(TAG, "GeneralSecurityException : " + e, e);
			throw new Exception(context.getResources().getString(
					R.string.error_message_9002));
		} catch (IOException e) {
			Log.e(TAG, "IOException : " + e, e);
			throw new Exception(context.getResources().getString(
					R.string.error_message_9003));
		}
		return content;
	}
	
	/**
	 * Retry counter shared by all sendRequest calls, including recursive ones.
	 */
	private static int index = 0;
}
