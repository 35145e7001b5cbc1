/*
 * Paged message list with pull-to-refresh at both ends and two filter tabs. Each load goes through
 * getMessage, which shows the waiting indicator and asks AnsyServiceEngine for page startIndex of
 * maxRow rows with the current isRead filter. MessageCallBack then fills or clears the list and
 * closes any pull gesture in progress. The flags isRefresh, isPage and isEnd record which gesture
 * started a load and whether paging has run out. The callback reads and resets them, so they must
 * be set before getMessage is called.
 */
package com.brilania.android.scan.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilania.android.framework.ListenerAdapter;
import com.brilania.android.framework.Page;
import com.brilania.android.framework.ViewItem;
import com.brilania.android.scan.engine.AnsyServiceCallback;
import com.brilania.android.scan.engine.AnsyServiceEngine;
import com.brilania.android.scan.engine.ServiceResponse;
import com.brilania.android.scan.view.MessageAdapter;
import com.brilania.android.scan.view.PullToRefreshView;
import com.brilania.android.utils.FToolUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Page(layoutId = R.layout.message)
public class MessageActivity extends CustomActivity implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
	
	@ViewItem (itemId = R.id.message_list)
	protected ListView mListView;
	
	@ViewItem (itemId = R.id.message_pull_refresh)
	protected PullToRefreshView mPullToRefreshView;
	
	@ListenerAdapter (useDefault = true)
	@ViewItem (itemId = R.id.scan_cancle_button)
	protected ImageView back_btn;
	
	@ListenerAdapter (useDefault = true)
	@ViewItem (itemId = R.id.all_message )
	protected TextView all_tv;
	
	@ListenerAdapter (useDefault = true)
	@ViewItem (itemId = R.id.hasread)
	protected TextView hasread_tv;
	
	/**
	 * Advances by one after each successful load, not by maxRow. A header refresh or a tab switch
	 * sets it back to 0.
	 */
	private int startIndex = 0;
	private int maxRow = 10;

	private boolean isRefresh = false;
	private boolean isPage = false;
	private boolean isEnd = false;
	private int lastItem = 0;

	/**
	 * Filter sent with each request: -1 while the all-messages tab is selected, 0 while the other
	 * tab is.
	 */
	private int isRead = -1;
	
	/**
	 * Backing list for the adapter. A first load or header load clears it before adding rows,
	 * while a footer load appends to it.
	 */
	List<JSONObject> list = new ArrayList<JSONObject>();
	private MessageAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdapter = new MessageAdapter(this, list);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mAdapter);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		getMessage ();
	}
	
	private void reset (){
		startIndex = 0;
		maxRow = 10;
		isRefresh = false;
		isPage = false;
		isEnd = false;
		lastItem = 0;
		getMessage ();
	}
	
	private void highlightTab (boolean readTab){
		if(!readTab){
			all_tv.setBackgroundDrawable(getResources().getDrawable(R.drawable.message_left_yes));
			all_tv.setTextColor(getResources().getColor(R.color.main_red));
			hasread_tv.setBackgroundDrawable(getResources().getDrawable(R.drawable.message_right_no));
			hasread_tv.setTextColor(getResources().getColor(R.color.white));
		}else{
			hasread_tv.setBackgroundDrawable(getResources().getDrawable(R.drawable.message_right_yes));
			hasread_tv.setTextColor(getResources().getColor(R.color.main_red));
			all_tv.setBackgroundDrawable(getResources().getDrawable(R.drawable.message_left_no));
			all_tv.setTextColor(getResources().getColor(R.color.white));
		}
	}
	
	private void getMessage (){
		startWaiting();
		AnsyServiceEngine.getMessage(startIndex, maxRow, isRead, new MessageCallBack());
	}
	
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		if(isEnd){
			Toast.makeText(this, "已是最后一条", Toast.LENGTH_SHORT).show();
			mPullToRefreshView.onFooterRefreshComplete();
		}else{
			// Saves the current last row so the list can jump back to it once the next page
			// arrives; with 10 rows shown this is 9.
			lastItem = list.size()-1;
			isPage = true;
			getMessage();
		}
	}
	
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// isEnd is cleared because reloading from the first page makes paging possible again.
		startIndex = 0;
		isRefresh = true;
		isEnd = false;
		getMessage();
	}
	
	class MessageCallBack implements AnsyServiceCallback{

		@Override
		public void onServiceCallback(ServiceResponse response) {
			String result = response.getState();
			// A null state is treated as a network failure. The list is left unchanged, and any
			// open pull gesture is closed.
			if(result == null){
				Toast.makeText(MessageActivity.this, "网络连接失败，请检查网络重试", Toast.LENGTH_SHORT).show();
				if(isRefresh){
					mPullToRefreshView.onHeaderRefreshComplete();
					isRefresh = false;
				}
				if(isPage){
					mPullToRefreshView.onFooterRefreshComplete();
					isPage = false;
				}
				stopWaiting();
			}else{
				// State 0 is the success case. A page load keeps the old rows and appends the new
				// ones.
				if(result.equals("0")){
					if(!isPage)
						list.clear();
					JSONArray jsonArray = response.getJsonArray("msgs");
					list = response.getObjectList(jsonArray, list);
					mAdapter.notifyDataSetChanged();
					startIndex++;
					stopWaiting();
				}else{
					// During paging, any other state means there are no more pages, so later
					// footer pulls stop at the isEnd check. Outside paging, the list is emptied
					// and the server's description is shown.
					if(isPage){
						Toast.makeText(MessageActivity.this, "已是最后一条", Toast.LENGTH_SHORT).show();
						isEnd = true;
					}else{
						list.clear();
						Toast.makeText(MessageActivity.this, ""+response.getDesc_result(), Toast.LENGTH_SHORT).show();
						mAdapter.notifyDataSetChanged();
					}
					mAdapter.notifyDataSetChanged();
					stopWaiting();
				}
				if(isRefresh){
					mPullToRefreshView.onHeaderRefreshComplete("最近更新:"+ FToolUtil.getTime());
					isRefresh = false;
				}
				if(isPage){
					mPullToRefreshView.onFooterRefreshComplete();
					// Scrolls back to the row saved before the footer load.
					mListView.setSelection(lastItem);
					isPage = false;
				}
			}
			
		}
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.scan_cancle_button:
			onBackPressed();
			break;
		case R.id.all_message:
			// Tapping the tab that is already selected does nothing, so no reload happens.
			if(isRead != -1){
				isRead = -1;
				highlightTab(false);
				reset();
			}
			break;
		case R.id.hasread:
			if(isRead != 0){
				isRead = 0;
				highlightTab(true);
				reset();
			}
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		setintent(MainMenuActivity.class);
		overridePendingTransition(R.anim.activity_left, R.anim.activity_close);
		this.onDestroy();
	}

}
