/*
 * Shows an about screen whose layout and three view fields are declared through Page and ViewItem
 * annotations. onCreate calls the superclass first and then underlines the mobile-site text, so
 * moble_btn must already be assigned by that call. onClick sends both the cancel and ok buttons
 * back, while the mobile-site view opens MessageWebActivity with a page address in its url extra.
 */
package com.brilania.android.scan.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brilania.android.framework.ListenerAdapter;
import com.brilania.android.framework.Page;
import com.brilania.android.framework.ViewItem;

@Page(layoutId=R.layout.about_us)
public class AboutUsActivity extends CustomActivity {
	@ListenerAdapter(useDefault = true)
	@ViewItem(itemId = R.id.scan_cancle_button)
	protected View back_btn;
	@ListenerAdapter(useDefault = true)
	@ViewItem(itemId = R.id.help_ok_butotn)
	protected TextView okbutton;
	@ListenerAdapter(useDefault = true)
	@ViewItem(itemId = R.id.moble_web)
	protected TextView moble_btn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		moble_btn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG  ); 		
	}
	 @Override
	public void onClick(View view) {
			switch (view.getId()) {
			case R.id.scan_cancle_button:
			// Falls through, so the ok button goes back exactly like the cancel button.
			case R.id.help_ok_butotn:
				onBackPressed();
				break;
			case R.id.moble_web:
				Intent webIntent=new Intent(this,MessageWebActivity.class);
				webIntent.putExtra("url", "http://www.scanapp.example/mobile/index.htm");
				startActivity(webIntent);
				break;
			default:
				break;
			}

    }
}
