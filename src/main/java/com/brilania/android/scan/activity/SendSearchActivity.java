/*
 * Lists coupons fetched page by page from AnsyServiceEngine, filtered by one of four tabs and an
 * optional keyword, and, when the launching intent allows it, sends a chosen coupon to a phone
 * number. Tab taps, the search popup and pull gestures all lead to reset or doSearch, which call
 * getCouponList. The inner SearchCallback handles both that reply and the sendMar reply, telling
 * them apart by the response type. The flags isPage, isRefresh and isEnd, together with startIndex
 * and date, are shared between the request side and the callback: a page request must set isPage
 * before doSearch, and the callback clears it when the reply arrives.
 */
package com.brilania.android.scan.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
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
import com.brilania.android.scan.view.CallDialog;
import com.brilania.android.scan.view.ClearEditText;
import com.brilania.android.scan.view.PullToRefreshView;
import com.brilania.android.scan.view.SearchGetCouponAdapter;
import com.brilania.android.utils.FToolUtil;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Page(layoutId = R.layout.send_search)
public class SendSearchActivity extends CustomActivity implements PullToRefreshView.OnHeaderRefreshListener,
        PullToRefreshView.OnFooterRefreshListener{
    // 专区切换前要判断type是否改用，如果改用则刷新列表
    boolean isFirst = true;
    int methodTypeIndex = 0;
    /**
     * Time string sent with every list request; it is taken only on a non-paging search, so later
     * pages reuse the same value as the first page.
     */
    private String date = null;
    /**
     * Current search text; never null, because reset turns a null argument into an empty string.
     */
    private String keyword = "";
    @ListenerAdapter(useDefault = true)
    @ViewItem(itemId = R.id.all)
    protected TextView all;

    @ListenerAdapter(useDefault = true)
    @ViewItem(itemId = R.id.voucher)
    protected TextView voucher;

    @ListenerAdapter(useDefault = true)
    @ViewItem(itemId = R.id.discount)
    protected TextView discount;

    @ListenerAdapter(useDefault = true)
    @ViewItem(itemId = R.id.identity)
    protected TextView identity;

    @ListenerAdapter(useDefault = true)
    @ViewItem(itemId = R.id.search_tv)
    protected ImageView search_tv;


    @ListenerAdapter(forwardPage = MainMenuActivity.class)
    @ViewItem(itemId = R.id.scan_cancle_button)
    protected View back_btn;

    @ListenerAdapter(useDefault = true)
    @ViewItem(itemId = R.id.date_tv)
    protected TextView date_tv;

    @ViewItem(itemId = R.id.refresh_list)
    protected ListView mRefreshList;

    @ViewItem(itemId = R.id.main_pull_refresh_view)
    protected PullToRefreshView mPullToRefreshView;

    /**
     * Replaced with a new adapter on every successful list reply, so code that needs the current
     * adapter must read this field rather than keep a reference.
     */
    private ArrayAdapter<JSONObject> mListAdapter = null;
    private List<JSONObject> list;

    private PopupWindow mSearchBar;

    private TextView[] mTextViews;

    private View search_ll;

    /**
     * Selected tab, 0 to 3, matching the positions in mTextViews; the request sends it minus one.
     */
    int type = 0;
    int startIndex = 0;
    /**
     * Page size passed to getCouponList.
     */
    int maxRow = 10;
    boolean isPage = false;
    boolean isRefresh = false;
    boolean isEnd = false;
    private String setDate = null;
    /**
     * Position the list scrolls back to after a footer page loads.
     */
    private int lastItem = 0;

    /**
     * Read from the intent in onCreate; it is passed to the adapter and decides whether tapping a
     * row opens the send dialog.
     */
    private boolean canSendMar = false;

    @SuppressLint("SimpleDateFormat")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra defaults to false, which leaves rows without a click action.
        canSendMar = getIntent().getBooleanExtra("canSendMar", false);


        // The order must match the indexes used by onClick and by type, because setIndex
        // highlights the entry at the same position.
        mTextViews = new TextView[]{all, voucher, discount, identity};

        init();
        // isFirst is still true here, so the first load runs even though type already equals the
        // index.
        setIndex(type);
        this.isFirst = false;
    }


    private void setIndex(int index) {
        // Tapping the already active tab does nothing, except the "all" tab, which always reloads;
        // isFirst lets the first call from onCreate run even when index equals type.
        if (!isFirst && (type == index) && type != 0)
            return;
        for (int j = 0; j < mTextViews.length; j++) {
            if (j == index) {
                mTextViews[j].setBackgroundColor(getResources().getColor(R.color.bottom));
            } else {
                mTextViews[j].setBackgroundColor(getResources().getColor(R.color.setting_top));
            }
        }
        type = index;
        // Switching to the all tab drops the keyword, while the other tabs keep the current
        // keyword for the new query.
        reset(type == 0 ? null : keyword);
    }


    private void init() {
        list = new ArrayList<JSONObject>();

        date_tv.setText(FToolUtil.getDate());

        mListAdapter = new SearchGetCouponAdapter(this, R.layout.searchcoupon, list, canSendMar);
        mRefreshList.setAdapter(mListAdapter);
        if (canSendMar) {
            mRefreshList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {
                    // Reads the field, so the adapter installed by the latest reply is used.
                    JSONObject item = mListAdapter.getItem(position);
                    try {
                        String code_id = item.getString("id");
                        sendCode(code_id);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        mPullToRefreshView.setOnFooterRefreshListener(this);

    }


    private void reset(String str) {
        // Clears the visible list before the request so stale rows from the previous filter do not
        // stay on screen while waiting.
        keyword = (str == null) ? "" : str;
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
            case R.id.search_tv:
                showWindow(v);
                break;
            default:
                break;
        }
    }


    private String getFormatTime(Calendar calendar) {

        // The two-zero pattern pads single digits, so month index 2 becomes "03" and day 5 becomes
        // "05".
        String pattern = "00";
        DecimalFormat decimal = new DecimalFormat(pattern);
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from zero, hence the plus one below.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        return new StringBuilder().append(year).append("-")
                .append(decimal.format(month + 1)).append("-").append(
                        decimal.format(day)).toString();
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        // isEnd is set by a failed page reply and cleared only by a non-paging search, so footer
        // pulls are refused until then.
        if (isEnd) {
            Toast.makeText(this, "已经是最后一条", Toast.LENGTH_SHORT).show();
            mPullToRefreshView.onFooterRefreshComplete();
        } else {
            isPage = true;
            // With ten rows loaded this stores 9, and the callback scrolls back to that row once
            // the new page is shown.
            lastItem = list.size() - 1;
            doSearch();
        }
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        isRefresh = true;
        doSearch();
    }


    @SuppressLint("SimpleDateFormat")
    private void doSearch() {
        // Tab 0 sends "-1", and tab 3 sends "2".
        String type_s = (type - 1) + "";
        // Only a fresh search or a header refresh takes a new time and restarts from index zero; a
        // footer page keeps both so it continues the same result set.
        if (!isPage) {
            if (setDate == null) {
                SimpleDateFormat formatter = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss");
                Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
                date = formatter.format(curDate);
            } else {
                date = setDate;
            }
            startIndex = 0;
            isEnd = false;
        }
        // startIndex grows by one per successful list reply, not by maxRow, so the first load
        // sends 0 and the next footer page sends 1.
        AnsyServiceEngine.getCouponList(keyword, type_s, date, startIndex,
                maxRow, new SearchCallback());
        // Every path of SearchCallback calls stopWaiting, which pairs with this call.
        startWaiting();
    }

    public class SearchCallback implements AnsyServiceCallback {

        @Override
        public void onServiceCallback(ServiceResponse response) {
            String state = response.getState();
            // A null state means no reply; waiting stops and a pending refresh or footer page
            // is completed.
            if (state == null) {
                Toast.makeText(SendSearchActivity.this, "网络连接失败，请检查网络重试",
                        Toast.LENGTH_SHORT).show();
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

                // When the type is null, the list is left untouched, but the pull views below are
                // still completed and waiting stops.
                if (response.getType() != null) {
                    if (state.equals("0")) {// 成功

                        if (response.getType().equals("SENDMAR")) {
                            CallDialog.showConfirmDialog(SendSearchActivity.this, response.getDesc_result());
                        } else {
                            // A paging reply keeps the existing rows, while any other reply
                            // replaces them.
                            if (!isPage) {
                                list.clear();
                            }
                            JSONArray jsonArray = response.getJsonArray("consume");
                            // The parsed consume array, together with the current list, becomes
                            // the new list, and the adapter below is rebuilt on it.
                            list = response.getObjectList(jsonArray, list);
                            mListAdapter = new SearchGetCouponAdapter(
                                    SendSearchActivity.this, R.layout.searchcoupon,
                                    list, canSendMar);
                            // Setting a new adapter resets the scroll position, which is why a
                            // paging reply later calls setSelection with lastItem.
                            mRefreshList.setAdapter(mListAdapter);
                            mListAdapter.notifyDataSetChanged();
                            startIndex++;
                        }
                    } else {// 失败

                        if (response.getType().equals("SENDMAR")) {
                            Toast.makeText(SendSearchActivity.this, "" + response.getDesc_result(), Toast.LENGTH_SHORT).show();
                        } else {
                            // A failed reply while paging is taken as the end of the data; on a
                            // fresh search, the list is emptied and the server's description is
                            // shown.
                            if (isPage) {
                                Toast.makeText(SendSearchActivity.this, "已是最后一条", Toast.LENGTH_SHORT).show();
                                isEnd = true;
                            } else {
                                list.clear();
                                Toast.makeText(SendSearchActivity.this,
                                        "" + response.getDesc_result(),
                                        Toast.LENGTH_SHORT).show();
                                mListAdapter.notifyDataSetChanged();
                            }
                            mListAdapter.notifyDataSetChanged();
                        }
                    }
                }

                if (isRefresh) {
                    mPullToRefreshView.onHeaderRefreshComplete("最近更新:" + FToolUtil.getTime());
                    isRefresh = false;
                }
                if (isPage) {
                    mPullToRefreshView.onFooterRefreshComplete();
                    // Puts the row that was last before the new page back in view after the
                    // adapter swap.
                    mRefreshList.setSelection(lastItem);
                    isPage = false;
                }
                stopWaiting();
            }
        }
    }

    public static boolean isPhoneNumberValid(String phoneNumber) {
        boolean isValid = false;
        // Accepts exactly eleven digits starting with 1; for example, "12345678901" matches, while
        // an empty string or ten digits do not.
        String expression = "^(1)\\d{10}$";
        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(phoneNumber);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    @SuppressLint("SimpleDateFormat")
    public void sendCode(final String couponid) {
        // The phone-class input type brings up a numeric keypad for the number.
        final EditText inputText = new ClearEditText(this);
        inputText.setInputType(InputType.TYPE_CLASS_PHONE);
        new AlertDialog.Builder(this)
                .setTitle("请输入手机号码")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(inputText)
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                String phoneNum = inputText.getText().toString();
                                // An invalid number only shows a message, and no request is sent.
                                if (!isPhoneNumberValid(phoneNum)) {
                                    CallDialog.showConfirmDialog(SendSearchActivity.this, "请输入正确的手机号码");
                                } else {
                                    InputMethodManager m = (InputMethodManager) inputText
                                            .getContext().getSystemService(
                                                    Context.INPUT_METHOD_SERVICE);
                                    // Hides the keyboard before the wait indicator starts.
                                    m.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
                                    // The reply reaches SearchCallback with type SENDMAR, so on
                                    // success it shows the result description and on failure a
                                    // toast, without touching the list.
                                    AnsyServiceEngine.sendMar(couponid, phoneNum, new SearchCallback());
                                    startWaiting();
                                }

                            }
                        }).setNegativeButton("取消", null).show();
    }


    /**
     * show PopupWindow;
     */
    public void showWindow(View v) {
        // The popup is rebuilt on every tap and prefilled with the current keyword, so it shows
        // the filter that is in force.
        search_ll = LayoutInflater.from(this).inflate(R.layout.search_bar, null);
        TextView search_tv = (TextView) search_ll.findViewById(R.id.start_search);
        final EditText search_et = (EditText) search_ll.findViewById(R.id.et_keyword);

        if (keyword != null) {
            search_et.setText(keyword);
        }
        mSearchBar = new PopupWindow(v);
        mSearchBar.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        mSearchBar.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // A background drawable is set so that, with outside touch and focus enabled, tapping
        // outside the popup dismisses it.
        mSearchBar.setBackgroundDrawable(new BitmapDrawable());
        mSearchBar.setOutsideTouchable(true);
        mSearchBar.setFocusable(true);

        mSearchBar.setContentView(search_ll);
        mSearchBar.showAsDropDown(v, 0, 0);

        search_tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The trimmed text becomes the keyword for the current tab, and reset reloads from
                // the first page.
                keyword = search_et.getText().toString().trim();
                reset(keyword);
                mSearchBar.dismiss();

            }
        });
    }

}
