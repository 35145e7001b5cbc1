/*
 * Main menu screen of the scan client. Its buttons open the other screens, and a sliding side
 * panel shows settings kept in the private preferences file ScanClientProperties. onCreate opens
 * that file, passes it to AnsyServiceEngine and copies the stored flags into the panel's
 * checkboxes. Each toggle handler then inverts the shown state, commits it to the same file and
 * applies any side effect. Back closes the panel before it offers to exit, and Menu toggles the
 * panel.
 */
package com.brilania.android.scan.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.brilania.android.framework.ListenerAdapter;
import com.brilania.android.framework.Page;
import com.brilania.android.framework.ViewItem;
import com.brilania.android.scan.engine.AnsyServiceEngine;
import com.brilania.android.scan.view.CallDialog;
import com.brilania.android.scan.view.SlideHolder;
import com.brilania.android.utils.FToolUtil;

@Page (layoutId = R.layout.main_menu)
public class MainMenuActivity extends CustomActivity {
	
	@ViewItem (itemId = R.id.message_number)
	protected ImageView message_number;
	
	@ListenerAdapter (useDefault = true)
	@ViewItem (itemId = R.id.menu_setting_button)
	protected View setting;
	
	@ListenerAdapter (useDefault = true)
	@ViewItem (itemId = R.id.menu_message_botton)
	protected View mymessage;
	
	@ListenerAdapter (forwardPage = InputNumberActivity.class)
	@ViewItem (itemId = R.id.menu_input_button)
	protected View input;
	
	@ListenerAdapter (forwardPage = ScanActivity.class)
	@ViewItem (itemId = R.id.menu_scan_button)
	protected View scan;
	
	@ListenerAdapter (forwardPage = CodeSearchActivity.class)
	@ViewItem (itemId = R.id.menu_search_code)
	protected View search_code;
	
	@ListenerAdapter (useDefault = true)
	@ViewItem (itemId = R.id.menu_search_proof)
	protected View search_proof;
	
	@ListenerAdapter (useDefault = true)
	@ViewItem (itemId = R.id.menu_voice_button)
	protected RelativeLayout voice;
	
	@ListenerAdapter (forwardPage = HelpActivity.class)
	@ViewItem (itemId = R.id.about_us)
	protected View about_us;
	
	@ViewItem (itemId = R.id.slideHolder)
	protected SlideHolder mSlideHolder;
	
	@ListenerAdapter (forwardPage = BlueToothSettingActivity.class)
	@ViewItem (itemId = R.id.blue_tooth)
	protected View blue_tooth;
	
	@ViewItem (itemId = R.id.push_cb)
	protected CheckBox push_cb;
	
	@ViewItem (itemId = R.id.print_cb)
	protected CheckBox print_cb;
	
	@ViewItem (itemId = R.id.use_bluetooth)
	protected CheckBox use_bluetooth;
	
	@ViewItem (itemId = R.id.logo)
	protected ImageView logo;

	@ViewItem (itemId = R.id.blue_name)
	protected TextView blue_name;
	
	@ViewItem (itemId = R.id.print_menu)
	protected View print_menu;
	
    private SharedPreferences shared; 
	
	// Read once from the launching intent's isSendMar extra, false if that extra is absent. It is
	// passed on under the key canSendMar when the proof-search screen opens.
	private boolean canSendMar = false; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlideHolder.setDirection(SlideHolder.DIRECTION_RIGHT);
		canSendMar = getIntent().getBooleanExtra("isSendMar", false);
		shared = getSharedPreferences("ScanClientProperties", Activity.MODE_PRIVATE);
		// The engine gets the same preferences object that the settings handlers below write to.
		AnsyServiceEngine.initEngine(shared);
		initSetting();
		// The badge shows only for a positive count; a missing extra gives 0 and hides it.
		int msgSize = getIntent().getIntExtra("msgsize", 0);
		if(msgSize <= 0){
			message_number.setVisibility(View.GONE);
		}else{
			message_number.setVisibility(View.VISIBLE);
		}
	}
	
	// Each flag defaults to true when it was never saved, so a fresh install shows push, print and
	// Bluetooth all on and the print menu visible.
	private void initSetting (){
		push_cb.setChecked(shared.getBoolean("openjpush", true));
		// The boxes cannot be focused or tapped, so they never flip by themselves; their state
		// changes only through the handler methods below, which also save the preference.
		push_cb.setFocusable(false);
		push_cb.setClickable(false);
		boolean print = shared.getBoolean("print", true);
		print_cb.setChecked(print);
		print_cb.setFocusable(false);
		print_cb.setClickable(false);
		use_bluetooth.setChecked(shared.getBoolean("usebluetooth", true));
		use_bluetooth.setFocusable(false);
		use_bluetooth.setClickable(false);
		if(print)
			print_menu.setVisibility(View.VISIBLE);
		else
			print_menu.setVisibility(View.GONE);
		// A fixed placeholder text is shown when no Bluetooth device name has been saved.
		String name = shared.getString("bluename", "未设置");
		blue_name.setText(name);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Read again on every resume, so a name stored while this screen was in the background is
		// shown.
		String name = shared.getString("bluename", "未设置");
		blue_name.setText(name);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and Menu are always consumed (true); only other keys fall through to the default
		// handling.
		boolean isInter = true;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// An open panel takes priority, so Back only closes it; a Back from the closed state
			// asks to exit.
			if(mSlideHolder.isOpened()){
				mSlideHolder.close();
			}else{
				CallDialog.showDialog(this, "确定要退出扫码终端系统？", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
			}
		}else if(keyCode == KeyEvent.KEYCODE_MENU){
			mSlideHolder.toggle();
		}else{
			isInter = super.onKeyDown(keyCode, event);
		}
		return isInter;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_message_botton:
			// The badge is hidden as soon as the messages screen is opened.
			message_number.setVisibility(View.GONE);
			setintent(MessageActivity.class);
			overridePendingTransition(R.anim.activity_open, R.anim.activity_right);
			break;
		case R.id.menu_setting_button:
			mSlideHolder.toggle();
			break;
		case R.id.menu_search_proof:
			Intent intent = new Intent(this, SendSearchActivity.class);
			intent.putExtra("canSendMar", canSendMar);
			startActivity(intent);
			break;
		case R.id.menu_voice_button:
			CallDialog.callTel(this, "确定要呼叫码上114么");
			break;
		}
	}
	
	// Toggles from the shown state, commits synchronously, then stops or resumes JPush to match.
	// For example, a checked box becomes false, false is saved, and push is stopped.
	public void jPushSetting (View v){
		final boolean isChecked;
		if(push_cb.isChecked())
			isChecked = false;
		else
			isChecked = true;
		final SharedPreferences.Editor editor = shared.edit();
		editor.putBoolean("openjpush", isChecked);
		editor.commit();
		push_cb.setChecked(isChecked);
		if(!isChecked){
			JPushInterface.stopPush(getApplicationContext());
		}else{
			JPushInterface.resumePush(getApplicationContext());
		}
	}
	
	public void clearLogin (View v){
		// Nothing is removed until the dialog button is pressed. Then the four saved login keys
		// are deleted, all open activities are finished and the login screen starts.
		CallDialog.showDialog(this, "确定要清空并退出登录么", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor ed = shared.edit();
				ed.remove("save");
				ed.remove("name");
				ed.remove("pas");
				ed.remove("dev");
				ed.commit();
				ScanClientApplication.getInstance().finishAllActivity();
				setintent(LoginActivity.class);
			}
		});
	}
	
	// Turning printing on applies at once, but turning it off needs confirmation first.
	public void settingPrint (View v){
		final boolean isChecked;
		if(print_cb.isChecked())
			isChecked = false;
		else
			isChecked = true;
		if(!isChecked){
			CallDialog.showDialog(this, "关闭后用码将不再有打印提醒，确定关闭么？", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences.Editor ed = shared.edit();
					// The box is still checked when the dialog is confirmed, so negating it stores
					// false and unchecks it.
					ed.putBoolean("print", !print_cb.isChecked());
					ed.commit();
					print_cb.setChecked(!print_cb.isChecked());
					print_menu.setVisibility(View.GONE);
					dialog.dismiss();
				}
			});
		}else{
			SharedPreferences.Editor ed = shared.edit();
			ed.putBoolean("print", isChecked);
			ed.commit();
			print_cb.setChecked(isChecked);
			print_menu.setVisibility(View.VISIBLE);
		}
	}
	
	public void update (View v){
		startWaiting();
		FToolUtil.checkVersion(this);
	}
	
	public void useBluetooth (View v){
		final boolean isChecked;
		if(use_bluetooth.isChecked())
			isChecked = false;
		else
			isChecked = true;
		SharedPreferences.Editor ed = shared.edit();
		ed.putBoolean("usebluetooth", isChecked);
		ed.commit();
		use_bluetooth.setChecked(isChecked);
	}
	
	public void printAgain (View v){
		int lastPrintNum = shared.getInt("lastPrintNum", 0);
		String lastPrintContent = shared.getString("lastPrintContent", "");
		// Reprinting needs a positive count and non-empty content from the last print. A count of
		// 0 or empty content only shows a toast.
		if(lastPrintNum <= 0 || lastPrintContent.equals("")){
			Toast.makeText(this, "最后一次用码记录有误", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(this, PrintActivity.class);
		intent.putExtra("print", lastPrintContent);
		intent.putExtra("num", lastPrintNum);
		startActivity(intent);
	}

}
