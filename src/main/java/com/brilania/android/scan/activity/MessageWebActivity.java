/*
 * Shows one message page in a WebView with JavaScript enabled. The address comes from the url
 * extra when it is non-empty. Otherwise it is built from the engine's message URL plus the id and
 * logId extras. A refresh icon spins from the start of each load until progress reaches 100.
 */
package com.brilania.android.scan.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.brilania.android.framework.ListenerAdapter;
import com.brilania.android.framework.Page;
import com.brilania.android.framework.ViewItem;
import com.brilania.android.scan.engine.AnsyServiceEngine;

@Page(layoutId = R.layout.message_web)
public class MessageWebActivity extends CustomActivity {

	@ViewItem (itemId = R.id.message_web)
	protected WebView web_view;
	
	@ListenerAdapter (useDefault = true)
	@ViewItem (itemId = R.id.scan_cancle_button)
	protected View back_btn;
	
	@ListenerAdapter (useDefault = true)
	@ViewItem (itemId = R.id.refresh_view)
	protected View refresh_view;
	
	@ViewItem (itemId = R.id.refresh_btn)
	protected ImageView refresh_iv;
	
	private String url ;
	private Animation operatingAnim;
	
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		operatingAnim = AnimationUtils.loadAnimation(this, R.anim.web);
		LinearInterpolator lin = new LinearInterpolator();
		// The linear interpolator keeps the animation at a constant rate instead of easing at its
		// ends.
		operatingAnim.setInterpolator(lin);
		
		String webUrl = getIntent().getStringExtra("url");
		// For id 42 and logId 7, the fallback address is the engine URL followed by 42&logId=7.
		if(webUrl != null && !webUrl.equals(""))
			url = webUrl;
		else
			url = AnsyServiceEngine.getMessageUrl() + getIntent().getStringExtra("id") + "&logId=" + getIntent().getStringExtra("logId");
		web_view.getSettings().setJavaScriptEnabled(true);
		web_view.setWebChromeClient(new WebChromeClient (){
			
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress >= 100) 
					refresh_iv.clearAnimation();
			}
			
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
			}
			
		});
		
		web_view.setWebViewClient(new WebViewClient (){
			
			// Loading the link here and returning true keeps every followed link inside this
			// WebView.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				super.shouldOverrideUrlLoading(view, url);
				view.loadUrl(url);
				return true;
			}
			
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
			
		});
		
		loadUrl();
	}
	
	private void loadUrl (){
		// Clearing first restarts the spin from the beginning when refresh is tapped during a
		// load.
		refresh_iv.clearAnimation();
		refresh_iv.startAnimation(operatingAnim);
		web_view.loadUrl(url);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.scan_cancle_button:
			onBackPressed();
			break;
			
		case R.id.refresh_view:
			loadUrl();
			break;
		}
	}
	
}
