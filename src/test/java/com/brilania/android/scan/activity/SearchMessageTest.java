/*
 * Exercises the code search, send search and message pages after a login, with tests adding
 * entries to merchant M001's server data before a page asks for it. Pages open from the main menu
 * and are settled by waiting for their waiting dialog to close. List rows are read back as their
 * text views' texts joined by bars. Paging and refresh are driven by touch drags on the
 * pull-to-refresh view, and keyword searches go through the search popup.
 */
package com.brilania.android.scan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brilania.android.scan.view.PullToRefreshView;
import com.brilania.android.scan.view.wheel.WheelView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Code search, coupon search and send, messages and the message page. */
public class SearchMessageTest extends AppTest {
	/**
	 * Formatted once when the class loads; rows built with it fall on the date the code search
	 * page shows by default.
	 */
	static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

	JSONArray data(String name) throws Exception {
		// Returns the array the server answers from, so entries put into it before a request show
		// up in the pages.
		return scanServer.data().getJSONObject("merchants").getJSONObject("M001").getJSONArray(name);
	}

	/** Taps a main menu button and waits for the page it opens to load its list. */
	@SuppressWarnings("unchecked")
	<T extends CustomActivity> T open(MainMenuActivity menu, View button) throws Exception {
		button.performClick();
		T page = (T) follow(menu);
		settle(page);
		return page;
	}

	static void settle(CustomActivity page) throws InterruptedException {
		// mDialog must already exist when this runs, so call it only after the page has started a
		// request.
		waitFor(() -> !page.mDialog.isShowing());
	}

	/** The texts a list row shows, each followed by "|". */
	static String row(ListView list, int i) {
		StringBuilder b = new StringBuilder();
		texts(list.getAdapter().getView(i, null, list), b);
		return b.toString();
	}

	static void texts(View v, StringBuilder b) {
		// Texts are collected depth first in child order, each followed by a bar, so a row with a
		// title and a date reads title|date|; buttons and edit fields count too because they are
		// TextViews.
		if (v instanceof TextView) {
			b.append(((TextView) v).getText()).append('|');
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			texts(((ViewGroup) v).getChildAt(i), b);
		}
	}

	/** Scrolls the list to its end (up) or top and drags a finger up or down over it. */
	static void pull(CustomActivity page, PullToRefreshView view, ListView list, boolean up) throws Exception {
		// Selecting the last row puts the list at its end so an upward drag loads the next page;
		// selecting row 0 puts it at the top so a downward drag refreshes.
		list.setSelection(up ? list.getCount() - 1 : 0);
		idle();
		long t = SystemClock.uptimeMillis();
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 200 }, { MotionEvent.ACTION_MOVE, up ? 0 : 400 },
				{ MotionEvent.ACTION_UP, up ? 0 : 400 } }) {
			// All three events share one timestamp at x = 50: down at y = 200, then move and up at
			// y = 0 for an upward drag or at y = 400 for a downward one.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 50, e[1], 0));
		}
		settle(page);
	}

	PopupWindow popup() {
		return shadowOf(app).getLatestPopupWindow();
	}

	void search(CustomActivity page, View icon, String keyword) throws Exception {
		icon.performClick();
		((EditText) popup().getContentView().findViewById(R.id.et_keyword)).setText(keyword);
		popup().getContentView().findViewById(R.id.start_search).performClick();
		assertFalse(popup().isShowing());
		settle(page);
	}

	static String header(PullToRefreshView view) {
		// The pull-to-refresh view's first child is read as the header text that carries the last
		// update time.
		return ((TextView) view.getChildAt(0)).getText().toString();
	}

	@Test
	public void codeSearchOpensOnTodaysSendLogAndSideListShowsUseRecords() throws Exception {
		data("useRecords").put(new JSONObject("{'name':'过期代金券','barcode':'100000000004','result':'失败','type':'0',"
				+ "'amount':'50.00','date':'" + TODAY + " 09:40:00'}"));
		MainMenuActivity menu = loginAsClerk();
		CodeSearchActivity page = open(menu, menu.search_code);
		assertEquals(TODAY, page.date_tv.getText().toString());
		// Three send-log entries exist for today and rows come newest first, so the earliest one
		// is row 2.
		assertEquals(3, page.mRefreshList.getCount());
		assertEquals("九折优惠券|折扣凭证|C002|" + TODAY + " 09:00:00|", row(page.mRefreshList, 2));

		page.open_btn.performClick();
		idle();
		assertTrue(page.mListView.isShown());
		// Side-list item 1 switches to use records: the three on file plus the one added above
		// make 4, newest first.
		page.mListView.performItemClick(page.mListView.getChildAt(1), 1, 1);
		settle(page);
		assertEquals(4, page.mRefreshList.getCount());
		assertEquals("过期代金券|失败|100000000004|代金凭证|消费金额：|0|" + TODAY + " 09:40:00|", row(page.mRefreshList, 0));
		assertEquals("储值代金券|成功|100000000001|代金凭证|消费金额：|20.00|" + TODAY + " 09:20:00|",
				row(page.mRefreshList, 1));
		assertEquals("已用完的兑换券|失败|100000000003|折扣凭证|消费次数：|1|" + TODAY + " 09:10:00|",
				row(page.mRefreshList, 2));
		page.mListView.performItemClick(page.mListView.getChildAt(0), 0, 0);
		settle(page);
		assertEquals("满100减20代金券|代金凭证|C001|" + TODAY + " 10:00:00|", row(page.mRefreshList, 0));
	}

	@Test
	public void codeSearchTabsKeywordRefreshAndPaging() throws Exception {
		// Adds eight entries whose types cycle through 0, 1 and 2, making 11 for today with the
		// three on file.
		for (int i = 0; i < 8; i++) {
			data("sendLog").put(new JSONObject().put("id", "C00" + (i + 4)).put("name", "券" + i)
					.put("type", String.valueOf(i % 3)).put("date", TODAY + " 11:0" + i + ":00"));
		}
		MainMenuActivity menu = loginAsClerk();
		CodeSearchActivity page = open(menu, menu.search_code);
		assertEquals(10, page.mRefreshList.getCount());
		page.voucher.performClick();
		// Switching tab empties the list at once and fills it when the answer arrives: type 0 from
		// i = 0, 3 and 6, plus the one type-0 entry on file, gives 4.
		assertEquals(0, page.mRefreshList.getCount());
		settle(page);
		assertEquals(4, page.mRefreshList.getCount());
		for (int i = 0; i < 4; i++) {
			assertTrue(row(page.mRefreshList, i).contains("|代金凭证|"));
		}
		Dialog waiting = page.mDialog;
		page.voucher.performClick();
		// Tapping the tab already selected sends no new request, so the waiting dialog stays the
		// same object; another tab creates a new one.
		assertSame(waiting, page.mDialog);
		page.all.performClick();
		assertNotSame(waiting, page.mDialog);
		settle(page);
		assertEquals(10, page.mRefreshList.getCount());

		// Dragging up at the end loads the 11th row, the oldest; a second drag finds nothing more
		// and shows the last-row toast without changing the count.
		pull(page, page.mPullToRefreshView, page.mRefreshList, true);
		assertEquals(11, page.mRefreshList.getCount());
		assertEquals("九折优惠券|折扣凭证|C002|" + TODAY + " 09:00:00|", row(page.mRefreshList, 10));
		pull(page, page.mPullToRefreshView, page.mRefreshList, true);
		assertEquals("已是最后一条", ShadowToast.getTextOfLatestToast());
		assertEquals(11, page.mRefreshList.getCount());

		// A keyword padded with spaces still finds one entry, and a refresh by dragging down keeps
		// that filter and stamps the header with the update time.
		search(page, page.search_tv, " 会员 ");
		assertEquals(1, page.mRefreshList.getCount());
		assertEquals("会员身份券|身份凭证|C003|" + TODAY + " 09:30:00|", row(page.mRefreshList, 0));
		pull(page, page.mPullToRefreshView, page.mRefreshList, false);
		assertTrue(header(page.mPullToRefreshView).matches("最近更新:\\d{4}-\\d\\d-\\d\\d  \\d\\d:\\d\\d:\\d\\d"));
		assertEquals(1, page.mRefreshList.getCount());
	}

	/** The terminal's clock reads June 15 of this year (the app's clock reads follow the shadowed system clock). */
	@Test
	@Config(instrumentedPackages = "com.brilania.android.scan.activity")
	public void codeSearchDatePickerTakesAPastDateAndRefusesAFutureOne() throws Exception {
		data("sendLog").put(new JSONObject("{'id':'C005','name':'八折优惠券','type':'1','date':'2011-03-05 10:00:00'}"));
		MainMenuActivity menu = loginAsClerk();
		int year = new GregorianCalendar().get(Calendar.YEAR);
		// The year wheel's items start at 2009, so its current item is the year minus 2009.
		SystemClock.setCurrentTimeMillis(new GregorianCalendar(year, 5, 15).getTimeInMillis());
		CodeSearchActivity page = open(menu, menu.search_code);
		page.date_tv.performClick();
		View picker = popup().getContentView();
		assertEquals(year - 2009, ((WheelView) picker.findViewById(R.id.year)).getCurrentItem());
		int[][] dates = { { year - 2009, 6, 4 }, { 2, 2, 4 } }; // July 5 of this year, 2011-03-05
		for (int[] d : dates) {
			((WheelView) picker.findViewById(R.id.year)).setCurrentItem(d[0]);
			((WheelView) picker.findViewById(R.id.month)).setCurrentItem(d[1]);
			((WheelView) picker.findViewById(R.id.day)).setCurrentItem(d[2]);
			picker.findViewById(R.id.btn_datetime_sure).performClick();
			// The future date, whose year item is not 2, is refused with a toast; the date label
			// keeps its value and the picker stays open.
			if (d[0] != 2) {
				assertEquals("日期设置不正确", ShadowToast.getTextOfLatestToast());
				assertEquals(TODAY, page.date_tv.getText().toString());
				assertTrue(popup().isShowing());
			}
		}
		// The past date is accepted: the picker closes and the list reloads with the one entry
		// sent that day.
		settle(page);
		assertFalse(popup().isShowing());
		assertEquals("2011-03-05", page.date_tv.getText().toString());
		assertEquals(1, page.mRefreshList.getCount());
		assertEquals("八折优惠券|折扣凭证|C005|2011-03-05 10:00:00|", row(page.mRefreshList, 0));
	}

	@Test
	public void sendSearchSendsACouponToACheckedPhoneNumber() throws Exception {
		MainMenuActivity menu = loginAsClerk();
		SendSearchActivity page = open(menu, menu.search_proof);
		assertEquals(10, page.mRefreshList.getCount());
		assertEquals("九折优惠券|折扣凭证|2024-01-01|2099-12-31|", row(page.mRefreshList, 1));
		assertEquals(View.VISIBLE, page.mRefreshList.getChildAt(1).findViewById(R.id.sendCodeButton).getVisibility());
		// The first number has 10 digits and is refused, leaving the send log at four entries; the
		// 11-digit one is sent and stored as entry 4.
		for (String phone : new String[] { "1391234567", "13912345678" }) {
			page.mRefreshList.performItemClick(page.mRefreshList.getChildAt(1), 1, 1);
			AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("请输入手机号码", shadowOf(ask).getTitle());
			((EditText) shadowOf(ask).getView()).setText(phone);
			press(ask, OK);
			// Waits until the prompt is gone and the waiting dialog has closed, so the result
			// dialog read next is a new one.
			waitFor(() -> ShadowDialog.getLatestDialog() != ask && !page.mDialog.isShowing());
			if (phone.length() == 10) {
				assertEquals("请输入正确的手机号码", message(waitForDialog()));
				assertEquals(4, data("sendLog").length());
			}
		}
		assertEquals("发送成功", message(waitForDialog()));
		JSONObject sent = data("sendLog").getJSONObject(4);
		assertEquals("C002 13912345678", sent.getString("id") + " " + sent.getString("phone"));
	}

	@Test
	public void sendSearchWithoutSendRightStillFiltersAndPages() throws Exception {
		LoginActivity login = launchActivated();
		login.name.setText("cashier");
		login.password.setText("654321");
		login.login.performClick();
		MainMenuActivity menu = (MainMenuActivity) follow(login);
		SendSearchActivity page = open(menu, menu.search_proof);
		// This login has no send right: the send button is hidden and tapping a row opens no
		// dialog.
		assertEquals(View.GONE, page.mRefreshList.getChildAt(0).findViewById(R.id.sendCodeButton).getVisibility());
		Dialog before = ShadowDialog.getLatestDialog();
		page.mRefreshList.performItemClick(page.mRefreshList.getChildAt(0), 0, 0);
		assertSame(before, ShadowDialog.getLatestDialog());

		pull(page, page.mPullToRefreshView, page.mRefreshList, true);
		// The second page brings the total to 12, and the next drag only shows the last-row toast.
		assertEquals(12, page.mRefreshList.getCount());
		pull(page, page.mPullToRefreshView, page.mRefreshList, true);
		assertEquals("已是最后一条", ShadowToast.getTextOfLatestToast());

		page.discount.performClick();
		assertEquals(0, page.mRefreshList.getCount());
		settle(page);
		// The discount tab holds 4 entries, and a keyword search then leaves 2.
		assertEquals(4, page.mRefreshList.getCount());
		Dialog waiting = page.mDialog;
		page.discount.performClick();
		assertSame(waiting, page.mDialog);
		search(page, page.search_tv, "九");
		assertEquals(2, page.mRefreshList.getCount());
		assertEquals("周末九五折券|折扣凭证|2024-04-01|2099-12-31|", row(page.mRefreshList, 1));
	}

	@Test
	public void messagesMarkUnreadFilterPageAndATapOpensTheMessage() throws Exception {
		MainMenuActivity menu = loginAsClerk();
		MessageActivity page = open(menu, menu.mymessage);
		ListView list = page.mListView;
		// Ten messages fill the first page; the unread marker shows on row 0 and is hidden on row
		// 2.
		assertEquals(10, list.getCount());
		assertEquals("系统升级通知|" + TODAY + " 08:00:00|今晚22点至24点系统升级，暂停验码服务。|", row(list, 0));
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.is_new).getVisibility());
		assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.is_new).getVisibility());
		page.hasread_tv.performClick();
		settle(page);
		assertEquals(5, list.getCount());
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.is_new).getVisibility());
		page.all_tv.performClick();
		settle(page);
		pull(page, page.mPullToRefreshView, list, true);
		assertEquals(12, list.getCount());
		pull(page, page.mPullToRefreshView, list, true);
		assertEquals("已是最后一条", ShadowToast.getTextOfLatestToast());
		// Dragging down after paging to 12 reloads just the first page of 10.
		pull(page, page.mPullToRefreshView, list, false);
		assertEquals(10, list.getCount());
		assertTrue(header(page.mPullToRefreshView).startsWith("最近更新:"));

		list.performItemClick(list.getChildAt(0), 0, 0);
		// Tapping a message hides its unread marker and opens the web page with the message id and
		// log id as extras.
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.is_new).getVisibility());
		Intent opened = shadowOf(page).getNextStartedActivity();
		assertEquals(MessageWebActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("1 L1", opened.getStringExtra("id") + " " + opened.getStringExtra("logId"));
		page.back_btn.performClick();
		assertEquals(MainMenuActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		synchronized (scanServer) { // no answer comes while the page is destroyed
			// A page destroyed before its first answer arrives has its waiting dialog dismissed.
			MessageActivity destroyed = Robolectric.buildActivity(MessageActivity.class).setup().destroy().get();
			assertFalse(destroyed.mDialog.isShowing());
		}
	}

	@Test
	public void messagePageLoadsTheMessageOpensLinksInsideAndRefreshes() throws Exception {
		MainMenuActivity menu = loginAsClerk();
		MessageActivity messages = open(menu, menu.mymessage);
		messages.mListView.performItemClick(messages.mListView.getChildAt(3), 3, 3);
		MessageWebActivity page = (MessageWebActivity) follow(messages);
		ShadowWebView web = shadowOf(page.web_view);
		// The page URL is the resource prefix followed by the id of row 3's message, 4, and its
		// log id, L4.
		String url = app.getString(R.string.SCAN_MESSAGE_URL) + "4&logId=L4";
		assertEquals(url, web.getLastLoadedUrl());
		// The WebViewClient catches links inside the page, returns true and loads them in the same
		// web view.
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(page.web_view, "http://www.scanapp.example/a.htm"));
		assertEquals("http://www.scanapp.example/a.htm", web.getLastLoadedUrl());
		// Full progress stops the refresh icon's animation; the refresh button reloads the message
		// URL and starts the animation again.
		web.getWebChromeClient().onProgressChanged(page.web_view, 100);
		assertNull(page.refresh_iv.getAnimation());
		page.refresh_view.performClick();
		assertEquals(url, web.getLastLoadedUrl());
		assertNotNull(page.refresh_iv.getAnimation());

		// Opened with a url extra instead of message ids, the page loads that address directly.
		page = (MessageWebActivity) open(new Intent(app, MessageWebActivity.class).putExtra("url", "http://www.scanapp.example/m.htm"));
		assertEquals("http://www.scanapp.example/m.htm", shadowOf(page.web_view).getLastLoadedUrl());
	}
}
