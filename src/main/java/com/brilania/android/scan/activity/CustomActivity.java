/*
 * Base activity that builds each page from annotations. The constructor registers the class with
 * InvokeMapperManager, and onCreate inflates the registered layout, fills every mapped view field
 * by reflection and attaches click listeners. Default clicks are routed to InvokeMapperManager
 * unless a subclass overrides onClick. The class also offers a shared waiting dialog and a helper
 * to open another activity. It records itself with ScanClientApplication on create and destroy.
 */
package com.brilania.android.scan.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.brilania.android.framework.InvokeMapperManager;
import com.brilania.android.framework.InvokeResult;
import com.brilania.android.framework.ListenerAdapter;
import com.brilania.android.scan.engine.AnsyServiceEngine;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;

public class CustomActivity extends Activity implements View.OnClickListener {

	protected static final String TAG = "FrameWork";

	/**
	 * Holds whichever CustomActivity ran onCreate most recently, until that one is destroyed.
	 */
	public static Context customCtx;

	/**
	 * Registration runs in the constructor so the layout and field maps exist before onCreate
	 * looks them up.
	 */
	public CustomActivity() {
		InvokeMapperManager.registerPage(getClass());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before the content view is set, which happens below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		CustomActivity.customCtx = this;
		Integer layoutId = InvokeMapperManager.getLayoutId(getClass());
		if (layoutId != null) {
			setContentView(layoutId);
			Map<Integer, Field> itemMap = InvokeMapperManager.getItemMap(getClass());
			for (Iterator<Integer> iter = itemMap.keySet().iterator(); iter.hasNext();) {
				Integer itemId = iter.next();
				Field field = itemMap.get(itemId);
				try {
					View target = findViewById(itemId);
					// A field whose view is not found in the layout is logged and left unset, and
					// the other fields are still bound.
					if (target != null) {
						field.set(this, target);
						ListenerAdapter defaultListener = field.getAnnotation(ListenerAdapter.class);
						if (defaultListener != null) {
							if (defaultListener.useDefault()) {
								target.setOnClickListener(this);
							} else {
								boolean result = true;
								try {
									// asSubclass throws when forwardPage is not a CustomActivity
									// subclass, so only such targets get an open-page listener.
									defaultListener.forwardPage().asSubclass(CustomActivity.class);
								} catch (Exception e) {
									result = false;
								}
								if (result) {
									addOpenPageListener(target, defaultListener.forwardPage());
								}
							}
						}
					} else {
						Log.e(TAG, "can't get view for field : " + field.getName());
					}
				} catch (Exception e) {
					// Failures are logged per field, so one bad mapping does not stop the loop.
					Log.d(TAG, String.valueOf(e.getMessage()));
				}
			}
		}
		ScanClientApplication.getInstance().addActivity(this);
	}

	@Override
	public void onClick(View v) {
		Log.d(TAG, "into listener");
		InvokeResult result = InvokeMapperManager.invokeMethod(this, v.getId(), v);
		// A non-zero status marks a failed invocation, which is logged with its exception.
		if (result.getStatus() != 0) {
			Log.e(TAG, result.getMessage(), result.getException());
		}
	}

	public void setintent(Class cls) {

		Intent intent = new Intent();
		intent.setClass(this, cls);
		startActivity(intent);

	}
	
	public ProgressDialog mDialog;
	

	public void startWaiting() {

		// Each call replaces mDialog with a new dialog, and stopWaiting dismisses only the latest
		// one.
		mDialog = ProgressDialog.show(this, "", "请等待...");
		mDialog.setOnKeyListener(new onBackListener());

	}

	public void stopWaiting() {

		if (mDialog != null) {
			mDialog.dismiss();

		}

	}
	
	public class onBackListener implements DialogInterface.OnKeyListener{
		
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			
         // The back key sets the engine's cancel flag and closes the dialog. Every key is consumed
         // because true is returned.
         switch (keyCode) {
			
		case KeyEvent.KEYCODE_BACK:
			AnsyServiceEngine.KEY_CANCEL=true;
			stopWaiting();
			break;

		default:
			break;
		}
             
			return true;
		}
		
	}

	@Override
	protected void onStart() {

		// Records the class of the activity now in front on the application object.
		super.onStart();
		((ScanClientApplication) getApplication()).clazz = getClass();
	}

	protected void addOpenPageListener(View view, Class targetPage) {
		view.setOnClickListener(new OpenPageListener(targetPage));
	}

	class OpenPageListener implements View.OnClickListener {

		private Class targetPage;

		OpenPageListener(Class targetPage) {
			this.targetPage = targetPage;
		}

		@Override
		public void onClick(View v) {
			setintent(targetPage);
		}
	}

	@Override
	protected void onDestroy() {
		stopWaiting();
		// Clears customCtx only if no newer activity has replaced it.
		if (customCtx == this) {
			customCtx = null;
		}
		super.onDestroy();
		ScanClientApplication.getInstance().finishActivity(this);
	}
}
