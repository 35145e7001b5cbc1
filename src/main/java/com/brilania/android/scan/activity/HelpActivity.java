/*
 * Help screen: OK and back both leave the page, and the phone button passes a call prompt to
 * CallDialog.callTel.
 */
package com.brilania.android.scan.activity;

import android.view.View;
import android.widget.TextView;

import com.brilania.android.framework.ListenerAdapter;
import com.brilania.android.framework.Page;
import com.brilania.android.framework.ViewItem;
import com.brilania.android.scan.view.CallDialog;

@Page(layoutId = R.layout.help_dialog)
public class HelpActivity extends CustomActivity{

	@ListenerAdapter(useDefault = true)
	@ViewItem(itemId = R.id.help_ok_butotn)
	protected TextView okbutton;
	@ListenerAdapter(useDefault = true)
	@ViewItem(itemId = R.id.help_phone)
	protected View phone_btn;
	@ListenerAdapter(useDefault = true)
	@ViewItem(itemId = R.id.scan_cancle_button)
	protected View back_btn;
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.help_ok_butotn:
		// OK and back share the same path through onBackPressed.
		case R.id.scan_cancle_button:
			onBackPressed();
			break;
		case R.id.help_phone:
			CallDialog.callTel(HelpActivity.this, "是否呼叫客服电话");
		default:
			break;
		}
		
		
	}



}
