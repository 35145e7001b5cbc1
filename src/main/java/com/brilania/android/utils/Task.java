/*
 * Sends a JSON request as the form field "data" in a POST to the main server URL, parses the reply
 * with FAnalysis, and hands the ServiceResponse to a callback on the UI thread. Failures are never
 * thrown. Each one becomes state "1" with a message, so the callback always gets a result.
 * checkVer is a synchronous, static variant for the update check, with different headers and
 * shorter timeouts.
 */
package com.brilania.android.utils;

import android.os.AsyncTask;
import android.util.Log;

import cn.ixtatia.barcode.IxtaTiaServiceTask;

import com.brilania.android.scan.engine.AnsyServiceCallback;
import com.brilania.android.scan.engine.AnsyServiceEngine;
import com.brilania.android.scan.engine.ServiceResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

public class Task extends AsyncTask<String, String, ServiceResponse> {

	/**
	 * Read once when the class loads, so later changes to the engine's URL do not reach this
	 * field.
	 */
	private static String mainUrl = AnsyServiceEngine.getMainUrl();
	/**
	 * 触发任务类型 <br>
	 */
	public int TYPE = 0;

	/**
	 * onPostExecute calls it without a null check, so it must be set unless a cancel is pending.
	 */
	public AnsyServiceCallback callback = null;

	public Task() {
		super();
	}

	public Task(int type, AnsyServiceCallback callBack) {
		this();
		this.TYPE = type;
		this.callback = callBack;
	}

	public int getType() {
		return TYPE;
	}

	public void setType(int type) {
		TYPE = type;
	}

	public AnsyServiceCallback getCallback() {
		return callback;
	}

	public void setCallback(AnsyServiceCallback callback) {
		this.callback = callback;
	}

	@Override
	protected ServiceResponse doInBackground(String... params) {
		ServiceResponse result = new ServiceResponse();
		// 第一个参数为发送的JSON内容
		String content = params[0];
		try {
			// 判断是验证条形码的话，调用验证码处理
			if ((TYPE == FConstant.TYPE_VERIFY) && params.length > 2 ) {
			    if("TCODE".equalsIgnoreCase(params[2])){
	                String assistCode = IxtaTiaServiceTask
	                        .verifyTCode(params[1]);
	                // 发送参数，其中包含辅助码
	                content = content.replaceFirst("assistCode", assistCode);
			    }
			}

			HttpPost post = new HttpPost(mainUrl);
			// The deviceId header is sent only after the engine reports it has one.
			if(AnsyServiceEngine.hasDeviceID){
			    post.setHeader("deviceId", AnsyServiceEngine.deviceID);
			}
			post.setHeader("clientType", "android");
	         post.setHeader("cyphertext", "true");
			
			List<NameValuePair> params_list = new ArrayList<NameValuePair>();
			params_list.add(new BasicNameValuePair("data", content));
			post.setEntity(new UrlEncodedFormEntity(params_list, HTTP.UTF_8));

			DefaultHttpClient client = new DefaultHttpClient();
			// 20-second connect and read timeouts.
			client.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
			client.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 20000);
			HttpResponse httpResponse = client.execute(post);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			Log.d("statusCode",statusCode + "");
			// A non-200 reply throws a plain Exception. The generic catch turns it into state "1"
			// with the message "网络连接错误".
			if (statusCode != 200) {
				client.getConnectionManager().shutdown();
				throw new Exception("网络连接错误");
			}
			String content_data = EntityUtils.toString(
					httpResponse.getEntity(), HTTP.UTF_8);
			client.getConnectionManager().shutdown();
			result = FAnalysis.analysis(content_data);

		} catch (JSONException e) {
			result.setState("1");
			result.setDesc_result("服务器数据异常");
		} catch (SocketException e) {
			// SocketException and UnsupportedEncodingException are subclasses of IOException, so
			// they must be caught before it to keep their own messages.
			result.setState("1");
			result.setDesc_result("网络连接超时");
		} catch (UnsupportedEncodingException e) {
			result.setState("1");
			result.setDesc_result("设备不支持UTF-8编码方式");
		} catch (IOException e) {
			result.setState("1");
			result.setDesc_result("网络连接失败，请检查网络");
		} catch (Exception e) {
			// This catch also reports the exception's own message, which is the non-200 text
			// above.
			result.setState("1");
			result.setDesc_result(e.getMessage());
		}
		return result;
	}

	@Override
	protected void onPostExecute(ServiceResponse result) {
		// A pending cancel suppresses exactly one callback and clears the static flag, which all
		// tasks share.
		if (AnsyServiceEngine.KEY_CANCEL) {
			AnsyServiceEngine.KEY_CANCEL = false;
		} else {
			callback.onServiceCallback(result);

		}
	}

	public static ServiceResponse checkVer() {
		// The request carries the client VERSION and the type CHECKUPDATE. The reply is expected
		// to hold needupdate and url, which checkVersion reads.
		String json = "{'request':{'header':{'ver':'"
		+ FConstant.VERSION  + "','type':'CHECKUPDATE'},'body':{'type':'0'}}}";
		ServiceResponse result = new ServiceResponse();
		try {

			HttpPost post = new HttpPost(mainUrl);
			post.setHeader("clientType", "android");
	         post.setHeader("type", "CHECKUPDATESE");
	         post.setHeader("cyphertext", "false");
			List<NameValuePair> params_list = new ArrayList<NameValuePair>();
			params_list.add(new BasicNameValuePair("data", json));
			post.setEntity(new UrlEncodedFormEntity(params_list, HTTP.UTF_8));

			DefaultHttpClient client = new DefaultHttpClient();
	        // Shorter 10-second timeouts than the background task.
	        client.getParams().setParameter(
	                CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
	        client.getParams().setParameter(
	                CoreConnectionPNames.SO_TIMEOUT, 10000);
			HttpResponse httpResponse = client.execute(post);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode != 200) {
				client.getConnectionManager().shutdown();
				throw new Exception("网络连接错误");
			}
			String entityString = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
			client.getConnectionManager().shutdown();
			result = FAnalysis.analysis(entityString);

		}  catch (JSONException e) {
            result.setState("1");
            result.setDesc_result("服务器数据异常");
        } catch (SocketException e) {
            result.setState("1");
            result.setDesc_result("网络连接超时");
        } catch (Exception e) {
			result.setState("1");
			result.setDesc_result("网络连接失败，请检查网络");
		}
		return result;
	}

}
