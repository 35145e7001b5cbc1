/*
 * Receives JPush broadcasts, logs each action, and prints custom messages and notification events.
 * Only an opened notification triggers real work: it starts the login screen when the
 * application's clazz field is null.
 */
package com.brilania.android.scan.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

public class MyReceiver extends BroadcastReceiver {
	private static final String TAG = "MyReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Log.d(TAG, "onReceive - " + intent.getAction());
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			// registration broadcasts need no handling
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			System.out.println("收到了自定义消息。消息内容是：" + bundle.getString(JPushInterface.EXTRA_MESSAGE));
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			System.out.println("收到了通知");
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			System.out.println("用户点击打开了通知");
			ScanClientApplication app = ((ScanClientApplication) context.getApplicationContext());
			if (app.clazz == null) {
				Intent i = new Intent(context, LoginActivity.class);
				// The receiver's context is not an activity, so FLAG_ACTIVITY_NEW_TASK is required
				// to start one from here.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		} else {
			Log.d(TAG, "Unhandled intent - " + intent.getAction());
		}
	}
}
