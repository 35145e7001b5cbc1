/*
 * Lets the user look up code records by category tab, keyword and date, and loads the results from
 * the server page by page into a pull-to-refresh list. Taps on the four tabs, the method list, the
 * date picker and the search popup all end in doSearch. doSearch sends either a send-log or a
 * usage-record request, depending on methodTypeIndex. SearchCallback receives the reply, fills the
 * shared list and swaps in the adapter for the chosen method. The flags isPage, isRefresh and
 * isEnd, together with startIndex, carry paging state from a request to its callback.
 */
package com.brilania.android.scan.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.brilania.android.framework.ListenerAdapter;
import com.brilania.android.framework.Page;
import com.brilania.android.framework.ViewItem;
import com.brilania.android.scan.engine.AnsyServiceCallback;
import com.brilania.android.scan.engine.AnsyServiceEngine;
import com.brilania.android.scan.engine.ServiceResponse;
import com.brilania.android.scan.view.MyspinnerAdapter;
import com.brilania.android.scan.view.PullToRefreshView;
import com.brilania.android.scan.view.SearchResultAdapter;
import com.brilania.android.scan.view.SearchSendLogAdapter;
import com.brilania.android.scan.view.SlideHolder;
import com.brilania.android.scan.view.wheel.DatePickWheelWindow;
import com.brilania.android.utils.FToolUtil;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The annotation supplies the layout that CustomActivity.onCreate inflates before the annotated
 * fields below are bound to views.
 */
@Page(layoutId = R.layout.search_info)
public class CodeSearchActivity extends CustomActivity implements PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {

	@ViewItem(itemId = R.id.main_pull_refresh_view)
	protected PullToRefreshView mPullToRefreshView;
	@ViewItem(itemId = R.id.type_list)
	protected ListView mListView;
	/**
	 * Clicking back opens MainMenuActivity through CustomActivity's forward-page listener instead
	 * of reaching onClick here.
	 */
	@ListenerAdapter(forwardPage = MainMenuActivity.class)
	@ViewItem(itemId = R.id.scan_cancle_button)
	protected View back_btn;
	@ListenerAdapter(useDefault = true)
	@ViewItem(itemId = R.id.menu_btn)
	protected ImageView open_btn;
	@ViewItem(itemId = R.id.slideHolder)
	protected SlideHolder mSlideHolder;
	@ViewItem(itemId = R.id.refresh_list)
	protected ListView mRefreshList;
	/**
	 * The four tab views, in this order, make up mTextViews, and each one's position there is the
	 * value stored in type.
	 */
	@ListenerAdapter(useDefault = true)
	@ViewItem(itemId = R.id.all)
	// 全部
	protected TextView all;
	@ListenerAdapter(useDefault = true)
	@ViewItem(itemId = R.id.voucher)
	// 凭证
	protected TextView voucher;
	@ListenerAdapter(useDefault = true)
	@ViewItem(itemId = R.id.discount)
	// 优惠
	protected TextView discount;
	@ListenerAdapter(useDefault = true)
	@ViewItem(itemId = R.id.identity)
	protected TextView identity; // 身份
	@ListenerAdapter(useDefault = true)
	@ViewItem(itemId = R.id.date_tv)
	protected TextView date_tv;// 日期
	@ListenerAdapter(useDefault = true)
	@ViewItem(itemId = R.id.search_tv)
	protected ImageView search_tv;

	private MyspinnerAdapter adapter;
	private TextView[] mTextViews;
	boolean isFirst = true;
	private ArrayList<String> type_list;
	/**
	 * A value of 1 selects the send-log request and 2 the usage-record request; the method list
	 * sets it to the tapped position plus one.
	 */
	int methodTypeIndex = 1;
	private PopupWindow mSearchBar;
	private View search_ll;
	private String date = null;
	private String keyword = "";
	private List<JSONObject> list;
	private ArrayAdapter<JSONObject> mListAdapter;
	/**
	 * Index of the selected tab: 0 for all and 1 to 3 for the others. It is sent to the server as
	 * type minus one.
	 */
	int type = 0; // 类型
	/**
	 * Page counter sent with each request; it is reset to 0 for a new search and advanced by one
	 * after each successful reply.
	 */
	int startIndex = 0;
	int maxRow = 10;
	/**
	 * isPage stays true while a footer page load waits for its reply, and isRefresh does the same
	 * for a header refresh. isEnd blocks further footer loads once the server reports no more
	 * rows.
	 */
	boolean isPage = false;
	boolean isRefresh = false;
	boolean isEnd = false;
	private DatePickWheelWindow dateWindow;
	private View.OnClickListener dateListener;
	private String setDate = null;

	/**
	 * Position of the last row before a page load; it is selected again after the new rows arrive,
	 * so the list does not jump to the top.
	 */
	private int lastItem = 0;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Message 1234 hides the soft keyboard for whichever view currently has focus.
			case 1234:
				// 隐藏软键盘
				InputMethodManager imm = (InputMethodManager) CodeSearchActivity.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(CodeSearchActivity.this.getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				break;
			default:
				break;
			}
		}
	};

	@Override
	@SuppressLint("SimpleDateFormat")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built after super.onCreate because the tab fields are only filled in there, by the
		// annotation binding.
		mTextViews = new TextView[] { all, voucher, discount, identity };
		init();
		// The first call always runs, even though type already equals 0, because isFirst is still
		// true. It triggers the initial search.
		setIndex(type);
		isFirst = false;
	}

	/**
	 * Highlights tab i and starts a fresh search. After the first call, tapping the tab that is
	 * already selected does nothing unless it is tab 0, which always runs again. For example,
	 * tapping voucher twice searches once, while tapping all twice searches twice. Tab 0 also
	 * clears the keyword.
	 */
	private void setIndex(int i) {
		if (!isFirst) {
			if (type == i && type != 0) {
				return;
			}
		}
		for (int j = 0; j < mTextViews.length; j++) {
			if (j == i) {
				mTextViews[j].setBackgroundColor(getResources().getColor(R.color.bottom));
			} else {
				mTextViews[j].setBackgroundColor(getResources().getColor(R.color.setting_top));
			}
		}
		type = i;
		reset(type == 0 ? null : keyword);

	}

	/**
	 * Wires up the method list, the date picker and the results list; it needs the bound views, so
	 * it runs after super.onCreate.
	 */
	private void init() {
		list = new ArrayList<JSONObject>();
		String[] methodType = { "发码记录", "使用记录" };
		type_list = new ArrayList<String>(Arrays.asList(methodType));
		adapter = new MyspinnerAdapter(this, type_list);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 maps to 1 (send log) and position 1 maps to 2 (usage record).
				methodTypeIndex = position + 1;
				adapter.chooseIndex = position;
				adapter.notifyDataSetChanged();
				doSearch();
			}
		});

		date_tv.setText(FToolUtil.getDate());
		dateListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Calendar c = dateWindow.getSetCalendar();
				long settingtime = c.getTimeInMillis();
				long nowtime = System.currentTimeMillis();

				// Only dates up to the present are accepted; a later date shows a toast and leaves
				// the window open.
				if (settingtime <= nowtime) {
					String s = getFormatTime(c);
					date_tv.setText(s);
					dateWindow.dismiss();
					setDate = date_tv.getText().toString().trim();
					doSearch();
				} else {
					Toast.makeText(CodeSearchActivity.this, "日期设置不正确", Toast.LENGTH_SHORT).show();
				}
			}
		};
		dateWindow = new DatePickWheelWindow(CodeSearchActivity.this, date_tv, dateListener);
		mListAdapter = new SearchSendLogAdapter(this, R.layout.searchsendlog, list);
		mRefreshList.setAdapter(mListAdapter);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
	}

	/**
	 * Starts a new search from the first page with the given keyword, or an empty one for null. It
	 * drops any picked date and clears the rows already shown, so old results do not stay visible
	 * while the request runs.
	 */
	private void reset(String item) {
		keyword = item == null ? "" : item;
		setDate = null;
		list.clear();
		mListAdapter.notifyDataSetChanged();
		doSearch();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.all:
			setIndex(0);
			break;
		case R.id.voucher:
			setIndex(1);
			break;
		case R.id.discount:
			setIndex(2);
			break;
		case R.id.identity:
			setIndex(3);
			break;
		case R.id.menu_btn:
			mSlideHolder.toggle();
			break;
		case R.id.date_tv:
			dateWindow.showAsDropDown(v, 0, 0);
			break;
		case R.id.search_tv:
			showWindow(v);
			break;
		default:
			break;
		}
	}

	/**
	 * Builds a year-month-day string joined by dashes. Calendar months are zero-based, so month
	 * index 2 is written as 03, and the "00" pattern pads day 5 to 05.
	 */
	private String getFormatTime(Calendar calendar) {
		String pattern = "00";
		DecimalFormat decimal = new DecimalFormat(pattern);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		return new StringBuilder().append(year).append("-").append(decimal.format(month + 1)).append("-")
				.append(decimal.format(day)).toString();
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Once the server has reported the end, the footer spinner is closed at once instead of
		// sending a request.
		if (isEnd) {
			Toast.makeText(this, "已经是最后一条", Toast.LENGTH_SHORT).show();
			mPullToRefreshView.onFooterRefreshComplete();
		} else {
			isPage = true;
			// With ten rows shown this stores 9, the row selected again after the next page is
			// appended.
			lastItem = list.size() - 1;
			doSearch();
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// A header refresh leaves isPage false, so doSearch starts over from page 0.
		isRefresh = true;
		doSearch();
	}

	@SuppressLint("SimpleDateFormat")
	private void doSearch() {
		// Tab index minus one: all becomes -1, voucher 0, discount 1 and identity 2.
		String type_s = new StringBuilder().append(type - 1).toString();
		// Only a non-paging search resets the page counter and the end flag; a footer load keeps
		// them so it requests the next page.
		if (!isPage) {
			if (setDate == null) {
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date curDate = new Date(System.currentTimeMillis());
				date = formatter.format(curDate);
			} else {
				date = setDate;
			}
			startIndex = 0;
			isEnd = false;
		}

		switch (methodTypeIndex) {
		case 1:
			// Both request branches send the text currently shown in date_tv as the date.
			date = date_tv.getText().toString().trim();
			AnsyServiceEngine.searchSendLog(keyword, type_s, date, startIndex, maxRow, new SearchCallback());
			// The waiting dialog opened here is closed by SearchCallback in each of its paths.
			startWaiting();
			break;
		case 2:
			date = date_tv.getText().toString().trim();
			AnsyServiceEngine.selectRecord(keyword, type_s, date, startIndex, maxRow, new SearchCallback());
			startWaiting();
			break;
		default:
			break;
		}
	}

	/**
	 * Shows a keyword popup under the search icon, filled in with the current keyword. Confirming
	 * trims the input and resets the search with it.
	 */
	public void showWindow(View v) {
		search_ll = LayoutInflater.from(this).inflate(R.layout.search_bar, null);
		final TextView search_tv = (TextView) search_ll.findViewById(R.id.start_search);
		final EditText search_et = (EditText) search_ll.findViewById(R.id.et_keyword);
		if (keyword != null) {
			search_et.setText(keyword);
		}
		mSearchBar = new PopupWindow(v);
		// The popup is focusable so its EditText can take typed input.
		mSearchBar = new PopupWindow(search_ll, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		mSearchBar.setOutsideTouchable(true);
		// A background drawable is set so that touches outside the popup dismiss it.
		mSearchBar.setBackgroundDrawable(new BitmapDrawable());
		search_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				keyword = search_et.getText().toString().trim();
				reset(keyword);
				mSearchBar.dismiss();
			}
		});
		mSearchBar.showAsDropDown(v, 0, 0);
	}

	/**
	 * Handles every reply to a doSearch request on the activity. A null state means no response,
	 * "0" means success, and any other state is a server-side failure whose description is shown.
	 */
	public class SearchCallback implements AnsyServiceCallback {

		@Override
		public void onServiceCallback(ServiceResponse res) {
			String state = res.getState();
			// A null state is treated as a network failure. The refresh or page load is finished
			// here.
			if (state == null) {
				Toast.makeText(CodeSearchActivity.this, "网络连接失败，请检查网络重试", Toast.LENGTH_SHORT).show();
				if (isRefresh) {
					mPullToRefreshView.onHeaderRefreshComplete();
					isRefresh = false;
				}
				if (isPage) {
					mPullToRefreshView.onFooterRefreshComplete();
					isPage = false;
				}
				stopWaiting();
			} else {
				if (state.equals("0")) {
					// A SENDMAR reply carries only a message, which is shown in a dialog without
					// touching the list.
					if (res.getType().equals("SENDMAR")) {
						new AlertDialog.Builder(CodeSearchActivity.this).setTitle(res.getDesc_result())
								.setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("确定", null).create()
								.show();
						stopWaiting();
					} else {
						// A new search replaces the rows, while a page load appends to them.
						if (!isPage) {
							list.clear();
						}
						JSONArray j_array = res.getJsonArray("consume");
						// The result of getObjectList replaces list, so a new adapter for the
						// current method is built over it below.
						list = res.getObjectList(j_array, list);
						switch (methodTypeIndex) {
						case 1:
							mListAdapter = new SearchSendLogAdapter(CodeSearchActivity.this, R.layout.searchsendlog, list);
							mRefreshList.setAdapter(mListAdapter);
							break;
						case 2:
							mListAdapter = new SearchResultAdapter(CodeSearchActivity.this, R.layout.search_result, list);
							mRefreshList.setAdapter(mListAdapter);
							break;
						default:
							break;
						}
						mListAdapter.notifyDataSetChanged();
						// Moves to the next page for the following footer load.
						startIndex++;
						stopWaiting();
					}
				} else {
					// A failed first page empties the list and shows the server's text; a failed
					// page load is taken as the end of the data.
					if (!isPage) {
						list.clear();
						Toast.makeText(CodeSearchActivity.this, res.getDesc_result() + "", Toast.LENGTH_SHORT)
								.show();
						mListAdapter.notifyDataSetChanged();
					} else {
						Toast.makeText(CodeSearchActivity.this, "已是最后一条", Toast.LENGTH_SHORT).show();
						isEnd = true;
					}
					mListAdapter.notifyDataSetChanged();
					stopWaiting();
				}
				if (isRefresh) {
					// The header spinner closes with a last-updated time.
					mPullToRefreshView.onHeaderRefreshComplete("最近更新:" + FToolUtil.getTime());
					isRefresh = false;
				}
				// Paging mode ends only after the response, so startIndex and isEnd survive
				// between the request and its result.
				if (isPage) {
					mPullToRefreshView.onFooterRefreshComplete();
					// Scrolls back to the row stored in onFooterRefresh.
					mRefreshList.setSelection(lastItem);
					isPage = false;
				}

			}
		}
	}

}
