package com.brilania.android.scan.engine;

/**
 * 服务请求回调，在UI线程中执行
 */
public interface AnsyServiceCallback {
	void onServiceCallback(ServiceResponse response);
}
