/*
 * Login screen that loads saved settings from the "ScanClientProperties" preferences into
 * AnsyServiceEngine, then fills the saved name, password and dev flag and shows the terminal
 * number. On the first creation in a process it starts the barcode decoder's initialization behind
 * a progress dialog. LoginListener blocks login until IxtaTiaServiceTask.isDecoderInit is true and
 * both fields are non-empty, then Login sends the credentials and phoneInfo to
 * AnsyServiceEngine.login. On state "0" LoginCallback saves the credentials, registers a JPush
 * alias and merchant tag if not done before, and opens MainMenuActivity. mHandler is passed to the
 * decoder init and handles the JPush retry and LOADING_ERROR.
 */
package com.brilania.android.scan.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.ixtatia.barcode.IxtaTiaServiceTask;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.brilania.android.framework.ListenerAdapter;
import com.brilania.android.framework.Page;
import com.brilania.android.framework.ViewItem;
import com.brilania.android.scan.engine.AnsyServiceCallback;
import com.brilania.android.scan.engine.AnsyServiceEngine;
import com.brilania.android.scan.engine.ServiceResponse;
import com.brilania.android.scan.view.CallDialog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登陆页面
 * 
 */
@Page(layoutId = R.layout.login)
public class LoginActivity extends CustomActivity {
	@ListenerAdapter(forwardPage = AboutUsActivity.class)
	@ViewItem(itemId = R.id.login_help)
	protected View help;

	@ViewItem(itemId = R.id.unkonw_pswd)
	protected TextView pswd_tv;
	
	@ViewItem(itemId = R.id.login_checkbox)
	protected CheckBox checkbox;

	@ViewItem(itemId = R.id.login_name_edittext)
	protected EditText name;
	@ViewItem(itemId = R.id.login_password_edittext)
	protected EditText password;
	@ViewItem(itemId = R.id.login_login)
	protected TextView login;
	@ViewItem(itemId = R.id.login_serviceid)
	protected TextView sID;
	@ViewItem(itemId = R.id.login_dev)
	protected CheckBox devCheckBox;

	/**
	 * Trimmed values captured on each login click; LoginCallback reads them to persist what was
	 * sent.
	 */
	private String namestring;
	private String passwordstring;
	private boolean isDev;

	/**
	 * Shown while the decoder initializes; closed by the init callback, LOADING_ERROR, the back
	 * key or onDestroy.
	 */
	private ProgressDialog loadingDialog;

	/**
	 * Set when a device ID request fails; from then on getDeviceID and Login both do nothing.
	 */
	private boolean netFail = false;
	private String alias;
	private Set<String> tags;
	SharedPreferences shared;

	List<JSONObject> list;
	/**
	 * Quoted key-value fragment describing the client, built in onCreate and sent with every
	 * login.
	 */
	private String phoneInfo;
    /**
     * Copy of the "jpush" preference, which becomes true once JPush accepts the alias and tags, so
     * later logins skip registration.
     */
    private boolean isJPushed;
    
    /**
     * Message code that makes mHandler close the progress dialog and show a decoder load failure
     * toast.
     */
    public static final int LOADING_ERROR = 2002;
    private static final int MSG_SET_ALIAS = 1001;
    private TagAliasCallback mJpushCallBack = new TagAliasCallback() {
        @Override
        public void gotResult(int responseCode, String alias, Set<String> tags) {
            // Code 0 records success in preferences; 6002 schedules a retry in 10 seconds through
            // mHandler; other codes are ignored.
            switch (responseCode){
                case 0:
                	Editor editor = shared.edit();
                    editor.putBoolean("jpush", true);
                    editor.commit();
                    Log.d("极光推送设置别名标签", "成功");
                    break;
                case 6002:
                    mHandler.sendEmptyMessageDelayed(MSG_SET_ALIAS, 10 * 1000);
            }
        }
    };
    /**
     * MSG_SET_ALIAS repeats the JPush call using the alias and tags fields; unknown codes are only
     * logged.
     */
    private final Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
           super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SET_ALIAS:
                    Log.d("FrameWork", "Set alias in handler.");
                    JPushInterface.setAliasAndTags(getApplicationContext(), alias, tags, mJpushCallBack);
                    break;
                case LOADING_ERROR:
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                 Toast.makeText(LoginActivity.this, "解码库加载失败，请尝试重新启动程序或者联系我们", Toast.LENGTH_LONG).show();
                 break;
                default:
                    Log.i("FrameWork", "Unhandled msg - " + msg.what);
                    
            }
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics dm = new DisplayMetrics();
		// Device model and SDK level, embedded in phoneInfo below.
		String terminalInfo = "phoneModel:" + Build.MODEL + ",sdkVersion:" + Build.VERSION.SDK_INT;
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		setIcon(dm.heightPixels);

		shared = this.getSharedPreferences("ScanClientProperties", Context.MODE_PRIVATE);
		pswd_tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		// Loads stored settings into AnsyServiceEngine's static fields, which the code below
		// reads.
		AnsyServiceEngine.initEngine(shared);
		if (AnsyServiceEngine.deviceID != null) {
			String deviceId = AnsyServiceEngine.deviceID;
			// Groups the ID for display, e.g. "123456789012" becomes "1234 5678 9012".
			String dID = deviceId.substring(0, 4) + " " + deviceId.substring(4, 8) + " " + deviceId.substring(8);
			sID.setText("终端编号：" + dID);
			Log.i("android id", AnsyServiceEngine.deviceID);

		}
		// isSave restores the checkbox, both credentials and the dev flag; otherwise only the
		// checkbox is cleared.
		if (AnsyServiceEngine.isSave) {
			this.checkbox.setChecked(true);
			name.setText(AnsyServiceEngine.user_name);
			password.setText(AnsyServiceEngine.user_pas);
			devCheckBox.setChecked(AnsyServiceEngine.isDev);

		} else {
			checkbox.setChecked(false);
		}

		String uiSign = AnsyServiceEngine.uiSign == null ? "" : AnsyServiceEngine.uiSign;
		// For a 720x1280 screen and no uiSign this reads
		// type:"android",resolution:"720:1280",uiSign:"",terminalInfo:"phoneModel:…,sdkVersion:…".
		phoneInfo = "type:\"android\",resolution:\"" + dm.widthPixels + ":" + dm.heightPixels + "\",uiSign:\"" + uiSign + "\",terminalInfo:\"" + terminalInfo + "\"";

		login.setOnClickListener(new LoginListener()); // 设置Button的点击事件
		// Init IxtaTiaService, IxtaTia's barcode decoder service.
		IxtaTiaServiceTask.initIxtaTiaService(
			this,
			shared,
			mHandler,
			new IxtaTiaServiceTask.IxtaTiaInitCallback() {
				// Replaces the device ID with the decoder's and sets hasDeviceID, so getDeviceID
				// will not request another.
				public void IxtaTiaInitFinished(String deviceID) {
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}

					AnsyServiceEngine.deviceID = deviceID;
					AnsyServiceEngine.hasDeviceID = true;
					String deviceId = AnsyServiceEngine.deviceID;
					String dID = deviceId.substring(0, 4) + " " + deviceId.substring(4, 8) + " " + deviceId.substring(8);
					sID.setText("终端编号：" + dID);
				}
			}
		);

		// ScanClientApplication.init is static, so the decoder task and dialog start only on the
		// first creation per process, not when the screen is recreated.
		if (!ScanClientApplication.init) {
			new IxtaTiaServiceTask().execute();
			loadingDialog = ProgressDialog.show(this, "", "正在初始化");
			loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						// Back sets the engine's KEY_CANCEL flag and hides the dialog.
						AnsyServiceEngine.KEY_CANCEL = true;

						if (loadingDialog != null && loadingDialog.isShowing()) {
							loadingDialog.dismiss();
						}
						break;
					}
					// Returning true consumes every key, including ones this switch does not
					// handle.
					return true;
				}
			});

			ScanClientApplication.init = true;
		}
	}

	/**
	 * 重写登陆事件
	 * 
	 */
	class LoginListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			// The decoder must be ready before any input is read or sent.
			if (!IxtaTiaServiceTask.isDecoderInit) {
				Toast toast = Toast.makeText(getApplicationContext(), "请等待解码库初始化", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return;
			}

			namestring = name.getText().toString().trim();
			passwordstring = password.getText().toString().trim();
			isDev = devCheckBox.isChecked();
			final String noname = "用户名不能为空";
			final String nopassword = "密码不能为空";

			// The name is checked first, so only one toast shows even when both fields are empty.
			if (namestring.equals("")) {
				Toast toast = Toast.makeText(getApplicationContext(), noname, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else if (passwordstring.equals("")) {
				Toast toast = Toast.makeText(getApplicationContext(), nopassword, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else {
				Login();
			}
		}
	}

	/**
	 * Requests an ID only when none has been set and no earlier request failed.
	 */
	void getDeviceID() {
		if (!netFail && !AnsyServiceEngine.hasDeviceID) {
			AnsyServiceEngine.getDeviceID(new IDCallback());
			startWaiting();
		}
	}

	void Login() {
		// After a failed ID request netFail stays true, so login clicks do nothing until the
		// activity is recreated.
		if (!netFail) {
			AnsyServiceEngine.login(namestring, passwordstring, isDev, phoneInfo, new LoginCallback());
			startWaiting();
		}
	}

	/**
	 * 登录Android服务端回调，处理返回事件
	 * 
	 */
	class LoginCallback implements AnsyServiceCallback {
		@Override
		public void onServiceCallback(ServiceResponse response) {
			String yesorno = response.getState();

			// State "0" is success and "1" shows the server's message; any other state only stops
			// the waiting indicator.
			if (yesorno.equals("0")) {
				Editor editor = shared.edit();
				editor.putString("merchantId", response.getMerchantId());
				editor.putBoolean("save", checkbox.isChecked());
				editor.putString("name", namestring);
				// The password is kept only when "save" is checked; otherwise an empty string
				// overwrites it.
				editor.putString("pas", checkbox.isChecked() ? passwordstring : "");
				editor.putBoolean("dev", isDev);
				editor.commit();
                isJPushed = shared.getBoolean("jpush", false);
                Set<String> tags = new HashSet<String>();
                String deviceId = AnsyServiceEngine.deviceID;
                AnsyServiceEngine.setMerchantId(shared);
                // The tag set holds the merchant ID, and the alias is the device ID.
                tags.add(AnsyServiceEngine.merchantId);
                if(!isJPushed){
                    JPushInterface.setAliasAndTags(LoginActivity.this, deviceId, tags, mJpushCallBack);

                }
				Intent intent = new Intent(LoginActivity.this, MainMenuActivity.class);
				// If a key is missing, the extras after it are skipped but the menu still opens.
				try {
					intent.putExtra("msgsize", response.getBodyJSON().getInt("unMsgSize"));
					intent.putExtra("isSendMar", response.getBodyJSON().getBoolean("isSendMar"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				startActivity(intent);
				// Finishing removes the login screen, so back from the menu does not return here.
				LoginActivity.this.finish();
			} else if (yesorno.equals("1")) {
				final String mes = response.getDesc_result();
				CallDialog.showConfirmDialog(LoginActivity.this, mes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only these two messages clear both fields, and only when the dialog
						// button is pressed.
						if (mes.equals("该用户不存在!") || mes.equals("登录用户名或密码错误!")) {
							name.setText("");
							password.setText("");

						}
					}
				});
			}

			// Runs for every state, including after the success path has already started the next
			// activity.
			stopWaiting();
		}
	}

	class IDCallback implements AnsyServiceCallback {
		@Override
		public void onServiceCallback(ServiceResponse response) {
			String state = response.getState();

			// State "0" shows that no shop is assigned; any other state marks the network as
			// failed and toasts the server's description.
			if (state.equals("0")) {

				CallDialog.showConfirmDialog(LoginActivity.this, "该终端未分配店铺");

			} else {
				netFail = true;
				Toast.makeText(LoginActivity.this, response.getDesc_result(), Toast.LENGTH_SHORT).show();
			}

			LoginActivity.this.stopWaiting();
		}
	}

	@Override
	protected void onDestroy() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {

		// Back asks for confirmation instead of closing; the activity finishes only from the
		// dialog's button.
		CallDialog.showDialog(LoginActivity.this, "确定要退出扫码终端系统？", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				LoginActivity.this.finish();
			}
		});
	}

	/**
	 * 重要， 设置图标尺寸和位置，否则图片显示不出来
	 */
	private void setIcon(int screenHeight) {
		// 第1步：取得图片对象
		int height = 45;
		// Icon side in pixels: 45 by default, 60 above a 740 px screen height and 30 below 550,
		// e.g. 800 gives 60 and 600 gives 45.
		if (screenHeight > 740) {
			height = 60;
		}
		if (screenHeight < 550) {
			height = 30;
		}
		// Drawables passed to setCompoundDrawables need their bounds set first, or they draw with
		// zero size.
		Drawable name_icon = getResources().getDrawable(R.drawable.user_icon);
		// 第2步：这一步必须要做,否则不会显示.

		name_icon.setBounds(0, 0, height, height);
		name.setCompoundDrawables(name_icon, null, null, null);

		Drawable pswd_icon = getResources().getDrawable(R.drawable.pswd_icon);
		// 第2步：这一步必须要做,否则不会显示.

		pswd_icon.setBounds(0, 0, height, height);
		password.setCompoundDrawables(pswd_icon, null, null, null);
	}

	/**
	 * Shows CallDialog.callTel with a prompt to phone customer service for a lost name or
	 * password.
	 */
	public void forgetPassword(View v) {
		CallDialog.callTel(this, "是否拨打400客服电话找回用户名或密码");
	}
}
