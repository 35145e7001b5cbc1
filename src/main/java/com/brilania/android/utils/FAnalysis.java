/*
 * Turns a server reply of the form {"response":{"header":…,"body":…}} into a ServiceResponse.
 * analysis copies the header fields and the whole body. sendCodeAnalysis maps the header's status
 * code onto state "0" or "1" with fixed messages.
 */
package com.brilania.android.utils;

import com.brilania.android.scan.engine.ServiceResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class FAnalysis {

	// 统一解析
	public static ServiceResponse analysis(String content) throws JSONException {
		ServiceResponse result = new ServiceResponse();
		JSONObject jsonObject_router = new JSONObject(content);
		// A missing response, header or body object makes getJSONObject throw JSONException, which
		// reaches the caller.
		JSONObject json_response = jsonObject_router.getJSONObject("response");

		// json_response-----------------------------------------------------------------------------------------------------
		JSONObject JSON_header = json_response.getJSONObject("header");
		JSONObject JSON_body = json_response.getJSONObject("body");
		// JSON_header-----------------------------------------------------------------------------------------------------
		String state = JSON_header.getString("status");
		// desc is the only optional header field. status, merchantId and type all throw if they
		// are absent.
		String desc = JSON_header.optString("desc", null);
		String merchantId = JSON_header.getString("merchantId");

		result.setBodyJSON(JSON_body);
		
		result.setType(JSON_header.getString("type"));

		// A failure with no desc gets a generic network-error message, so callers always have text
		// to show when state is "1".
		if (state.equals("1") && desc == null) {
			desc = "网络连接错误，请稍后重试";
		}

		result.setState(state);
		result.setDesc_result(desc);
		result.setMerchantId(merchantId);

		return result;
	}
	

	// 发码结果解析
	public static ServiceResponse sendCodeAnalysis(String content)
			throws JSONException {
		ServiceResponse result = new ServiceResponse();
		JSONObject jsonObject_router = new JSONObject(content);
		JSONObject json_response = jsonObject_router.getJSONObject("response");

		// json_response-----------------------------------------------------------------------------------------------------
		JSONObject JSON_header = json_response.getJSONObject("header");
		JSONObject JSON_body = json_response.getJSONObject("body");
		// JSON_header-----------------------------------------------------------------------------------------------------
		String state;
		String desc;

		// Only status "00" counts as success. Any other value, including "0", maps to state "1".
		if (JSON_header.getString("status").equals("00")) {

			state = "0";
			desc = "发送成功";
		} else {
			state = "1";
			desc = "发送失败。";
		}

		// The type is fixed rather than read from the header, and merchantId is not set here.
		result.setType("sendCoupon");

		result.setBodyJSON(JSON_body);

		result.setState(state);
		result.setDesc_result(desc);

		return result;
	}

}
