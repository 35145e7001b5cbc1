package com.brilania.android.scan.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import java.io.OutputStream;
import java.util.UUID;

/**
 * 蓝牙打印：把小票内容按份数发送到 ScanClientProperties 中保存的蓝牙打印机
 */
public class PrintActivity extends Activity {
	/** 蓝牙串口服务 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String print = getIntent().getStringExtra("print");
		final int num = getIntent().getIntExtra("num", 0);
		final String address = getSharedPreferences("ScanClientProperties", Context.MODE_PRIVATE)
				.getString("blueaddress", null);
		if (address == null) {
			Toast.makeText(this, "请先设置蓝牙打印机", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		Toast.makeText(this, "正在打印...", Toast.LENGTH_SHORT).show();
		new Thread() {
			@Override
			public void run() {
				String msg = "打印完成";
				BluetoothSocket socket = null;
				try {
					socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
							.createRfcommSocketToServiceRecord(SPP_UUID);
					socket.connect();
					OutputStream os = socket.getOutputStream();
					String str = "";
					for (int i = 0; i < num; i++) {
						str += print + "\r\n\r\n\r\n\r\n";
					}
					os.write(str.getBytes("utf-8"));
					os.flush();
				} catch (Exception e) {
					e.printStackTrace();
					msg = "打印失败，请检查蓝牙打印机";
				} finally {
					try {
						if (socket != null)
							socket.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				final String result = msg;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(PrintActivity.this, result, Toast.LENGTH_SHORT).show();
						finish();
					}
				});
			}
		}.start();
	}
}
