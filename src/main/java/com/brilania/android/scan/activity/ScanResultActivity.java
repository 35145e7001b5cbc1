/*
 * Shows the details of a scanned voucher, lets the user enter an amount, points and a second check
 * code, submits them, and offers to print a receipt on success. onCreate takes the response held
 * by ScanClientApplication and the "number" extra. showInfo then sets which rows are visible and
 * sets isJF, and outputInfo fills in the labels. outputUse checks the visible inputs and calls
 * AnsyServiceEngine.cerifyVoucher with a useCallback. On success the callback stores the print
 * content and count in fields and in SharedPreferences. When the user chooses to print, it posts a
 * message to cHandler, which either writes to a socket or starts PrintActivity.
 */
package com.brilania.android.scan.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilania.android.framework.ListenerAdapter;
import com.brilania.android.framework.Page;
import com.brilania.android.framework.ViewItem;
import com.brilania.android.scan.engine.AnsyServiceCallback;
import com.brilania.android.scan.engine.AnsyServiceEngine;
import com.brilania.android.scan.engine.ServiceResponse;
import com.brilania.android.utils.FToolUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.json.JSONException;

/**
 * 结果界面
 *
 */
@Page(layoutId = R.layout.scan_info)
public class ScanResultActivity extends CustomActivity {
	/**
	 * 扫描号
	 */
	@ViewItem(itemId = R.id.barcode_Right)
	@ListenerAdapter(useDefault = true)
	protected TextView barcode_Right;
	/**
	 * 券名字
	 */
	@ViewItem(itemId = R.id.name_Right)
	@ListenerAdapter(useDefault = true)
	protected TextView name_Right;
	/**
	 * 开始时间
	 */
	@ViewItem(itemId = R.id.startDate_Right)
	@ListenerAdapter(useDefault = true)
	protected TextView startDate_Right;
	/**
	 * 结束时间
	 */
	@ViewItem(itemId = R.id.endDate_Right)
	@ListenerAdapter(useDefault = true)
	protected TextView endDate_Right;
	/**
	 * 券类型
	 */
	@ViewItem(itemId = R.id.type_Right)
	@ListenerAdapter(useDefault = true)
	protected TextView type_Right;
	/**
	 * 内容描述
	 */
	@ViewItem(itemId = R.id.desc_Right)
	@ListenerAdapter(useDefault = true)
	protected TextView desc_Right;
	/**
	 * 折扣
	 */
	@ViewItem(itemId = R.id.discountR_line)
	@ListenerAdapter(useDefault = true)
	protected LinearLayout discountR_line;
	/**
	 * Its text is discountRateString from showInfo; the row discountR_line is hidden when that
	 * string is null or blank.
	 */
	@ViewItem(itemId = R.id.discountRate_Right)
	@ListenerAdapter(useDefault = true)
	protected TextView discountRate_Right;
	/**
	 * 固定费
	 */
	@ViewItem(itemId = R.id.fixF_line)
	@ListenerAdapter(useDefault = true)
	protected LinearLayout fixF_line;
	/**
	 * Its text is fixFeeString from showInfo; fixF_line is hidden when that string is null or
	 * blank.
	 */
	@ViewItem(itemId = R.id.fixFee_Right)
	@ListenerAdapter(useDefault = true)
	protected TextView fixFee_Right;
	/**
	 * 余额
	 */
	@ViewItem(itemId = R.id.remainM)
	@ListenerAdapter(useDefault = true)
	protected LinearLayout remainM;
	/**
	 * remainMoney_Right and remainTimes_Right get the same "remain" value; showInfo shows only one
	 * of their rows, chosen by type.
	 */
	@ViewItem(itemId = R.id.remainMoney_Right)
	@ListenerAdapter(useDefault = true)
	protected TextView remainMoney_Right;
	/**
	 * 可用次数
	 */
	@ViewItem(itemId = R.id.remainT)
	@ListenerAdapter(useDefault = true)
	protected LinearLayout remainT;
	@ViewItem(itemId = R.id.remainTimes_Right)
	@ListenerAdapter(useDefault = true)
	protected TextView remainTimes_Right;

	/**
	 * 消费金额
	 */
	@ViewItem(itemId = R.id.Monetary)
	protected EditText Monetary;
	/**
	 * 积分
	 */
	@ViewItem(itemId = R.id.et_jifen)
	protected EditText et_jifen;
	/**
	 * 积分布局
	 */
	@ViewItem(itemId = R.id.LinearLayout_info_jifen)
	protected LinearLayout layjifen;
	/**
	 * 二次验证
	 */
	@ViewItem(itemId = R.id.twice_code)
	protected EditText twice_code;
	/**
	 * 返回
	 */
	@ViewItem(itemId = R.id.scan_cancle_button)
	@ListenerAdapter(useDefault = true)
	protected TextView scan_cancle_button;
	/**
	 * 确认提交
	 */
	@ListenerAdapter(useDefault = true)
	@ViewItem(itemId = R.id.use)
	protected TextView use;

	/**
	 * Visible unless the response's "revalide" is "0"; while visible, outputUse requires a
	 * non-empty twice_code.
	 */
	@ViewItem(itemId = R.id.revalide)
	protected View revalide_ll;
	/**
	 * Visible unless "amountflag" is "0"; outputUse checks the amount only while this is visible.
	 */
	@ViewItem(itemId = R.id.amountflag)
	protected View amount_ll;
	/***
	 * 第二个布局
	 */
	@ViewItem(itemId = R.id.LinearLayout_info_Edit1)
	protected LinearLayout twoedit;

	/**
	 * Set true only when "fdflag" is "1"; it decides whether outputUse reads and checks et_jifen,
	 * and otherwise jifen is sent as "".
	 */
	private boolean isJF=false;

	private ServiceResponse response;
	private String discountRateString;
	private String fixFeeString;
	/**
	 * Starts as the "number" intent extra, is replaced by the response's "barcode" in outputInfo,
	 * and is sent as the voucher number.
	 */
	private String inputNumber;
	private String type;
	private String remain;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before content is added to the window, so it comes before
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// response must be set before showInfo, which reads every flag from it.
		response = ((ScanClientApplication) getApplication()).tcodeResponse;
		inputNumber=getIntent().getStringExtra("number");
		showInfo();
	}

	@ListenerAdapter(itemId = R.id.use)
	public void outputUse(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String msg = null;
		boolean moneymsg=false;
		String twicecode=null;
		String jifen="";
		String monetary = Monetary.getText().toString().trim();
		// When the amount row is hidden, the field is not checked, but its text is still passed as
		// monetary.
		if(amount_ll.getVisibility()==View.VISIBLE){
			if (monetary == null || monetary.trim().equals("")) {
				msg = "请输入消费金额";
				moneymsg=true;
			}else{
				try {
					// "0" or "-5" is rejected here, "12.5" passes, and "abc" makes parseDouble
					// throw, which the catch below turns into the yuan-unit message.
					if(Double.parseDouble(monetary) <=0){
						msg = "消费金额请输入正数";
						moneymsg=true;
					}
				} catch (Exception e1) {
					msg="请输入以元为单位的消费金额";
					moneymsg=true;
				}
			}
		}
		if(isJF){
			jifen = et_jifen.getText().toString().trim();
			if (jifen == null || jifen.trim().equals("")) {
				msg = "请输入获取积分";
			}else{
				try {
					// Points must parse as an int: "1.5" or "abc" throws and gives "请输入一个正整数", and
					// "0" gives "积分请输入正数".
					if(Integer.parseInt(jifen) <=0){
						msg = "积分请输入正数";
					}
				} catch (Exception e1) {
					msg="请输入一个正整数";
					
				}
			}
		}
		// 金额校验通过时才检查二次验证码
		if(!moneymsg){
			// twicecode stays null only when moneymsg is true, and then msg is non-null, so a null
			// code is never submitted.
			twicecode = twice_code.getText().toString().trim();
			if (revalide_ll.getVisibility()==View.VISIBLE) {
				if (twicecode == null || twicecode.trim().equals("")) {
					msg = "请输入二次验证码";
				}
			}
		}
		// Any message blocks submission; the dialog only dismisses, so the user's input stays in
		// place for correction.
		if (msg != null) {
			builder.setMessage(msg);
			builder.setPositiveButton("重新输入",
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		} else {
			// The reply arrives in useCallback, whose stopWaiting ends the waiting state started
			// just below.
			AnsyServiceEngine.cerifyVoucher(inputNumber, "",
					monetary, twicecode,jifen, new useCallback());
			startWaiting();
		}
	}
	@ListenerAdapter(itemId=R.id.scan_cancle_button)
	public void goBack(View v) {
		finish();
	}

	/**
	 * Depends on showInfo having set type, discountRateString and fixFeeString first. typeName is
	 * preferred, and when it is blank the label falls back to FToolUtil.typeToText(type).
	 */
	public void outputInfo(ServiceResponse response) {
		inputNumber = response.getString("barcode");
		barcode_Right.setText(inputNumber);
		name_Right.setText(response.getString("name"));
		startDate_Right.setText(response.getString("startDate"));
		endDate_Right.setText(response.getString("endDate"));
		desc_Right.setText("内容描述 ："+response.getString("desc"));
		String stringType=response.getString("typeName");
		if(stringType==null||stringType.trim().equals("")) stringType=FToolUtil.typeToText(type);
		type_Right.setText(stringType);
		remain = response.getString("remain");
		discountRate_Right.setText(discountRateString);
		fixFee_Right.setText(fixFeeString);
		remainMoney_Right.setText(remain);
		remainTimes_Right.setText(remain);
	}

	/**
	 * Clears all three inputs and hides every optional row; showInfo would have to run again to
	 * show them.
	 */
	public void onSet() {
		Monetary.setText("");
		et_jifen.setText("");
		twice_code.setText("");
		remainT.setVisibility(View.GONE);
		remainM.setVisibility(View.GONE);
		discountR_line.setVisibility(View.GONE);
		fixF_line.setVisibility(View.GONE);
		amount_ll.setVisibility(View.GONE);
		revalide_ll.setVisibility(View.GONE);
		twoedit.setVisibility(View.GONE);
	}

	/**
	 * type "1" or any unknown value shows the balance row, and "2" or "3" shows the times row. For
	 * example, amountflag "1" with revalide "0" shows the amount row, hides the code row, and
	 * keeps twoedit visible, since twoedit is hidden only when both flags are "0".
	 */
	private void showInfo() {
		type = response.getString("type");
		if (type.equals("1")) {// 余额
			remainM.setVisibility(View.VISIBLE);
			remainT.setVisibility(View.GONE);
		} else if (type.equals("2")) {// 单次
			remainM.setVisibility(View.GONE);
			remainT.setVisibility(View.VISIBLE);
		} else if (type.equals("3")) {// 续次
			remainM.setVisibility(View.GONE);
			remainT.setVisibility(View.VISIBLE);
		} else {
			remainM.setVisibility(View.VISIBLE);
			remainT.setVisibility(View.GONE);
		}

		discountRateString = response.getString("discountRate");
		if (discountRateString==null||discountRateString.trim().equals("")){
			this.discountR_line.setVisibility(View.GONE);
		}else{
			this.discountR_line.setVisibility(View.VISIBLE);
		}
		
		this.fixFeeString = response.getString("fixFee");
		if (fixFeeString==null||fixFeeString.trim().equals("")){
			this.fixF_line.setVisibility(View.GONE);
		}else{
			this.fixF_line.setVisibility(View.VISIBLE);
		}

		String amountflag=response.getString("amountflag");
		if(amountflag.equals("0")){
			amount_ll.setVisibility(View.GONE);
		}else{
			amount_ll.setVisibility(View.VISIBLE);
		}
		String revalide=response.getString("revalide");
		if (revalide.equals("0")) {
			revalide_ll.setVisibility(View.GONE);
		} else {
			revalide_ll.setVisibility(View.VISIBLE);
		}
		if(amountflag.equals("0") && revalide.equals("0")){
			twoedit.setVisibility(View.GONE);
		}else{
			twoedit.setVisibility(View.VISIBLE);
		}
		// A null fdflag, or a value other than "0" or "1", leaves layjifen's visibility unchanged
		// and isJF false.
		String fdflag = response.getString("fdflag");
		if(fdflag==null){
			isJF=false;
		} else if (fdflag.equals("0")) {
			layjifen.setVisibility(View.GONE);
			isJF=false;
		} else if (fdflag.equals("1")) {
			layjifen.setVisibility(View.VISIBLE);
			isJF=true;
		}
		outputInfo(response);
	}

	class useCallback implements AnsyServiceCallback {
		
		/**
		 * A new useCallback is created for each submission, so each reply gets its own dialog
		 * builder.
		 */
		AlertDialog.Builder builder=new AlertDialog.Builder(ScanResultActivity.this);

		@Override
		public void onServiceCallback(ServiceResponse response) {
			stopWaiting();
			String state = response.getState();
			String print=null;
			boolean isPrint=false;
			// The three reads share one try block, so if an earlier read throws, the later ones
			// are skipped: isPrint stays false, print stays null and printNum keeps its previous
			// value.
			try {
				isPrint=response.getBodyJSON().getBoolean("isPrint");
				printNum=response.getBodyJSON().getInt("printNum");
				print=response.getBodyJSON().getString("printContent");
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
			// State "0" is handled as success, and any other state shows the server's description.
			if (state.equals("0")) {
				String mes;
				// The last print content and count are saved even when no print prompt follows.
				// The "print" and "usebluetooth" settings default to true.
				SharedPreferences shared=ScanResultActivity.this.getSharedPreferences("ScanClientProperties", Context.MODE_PRIVATE);
				boolean flag=shared.getBoolean("print", true);
				useBluetooth=shared.getBoolean("usebluetooth", true);
				Editor editor=shared.edit();
				editor.putString("lastPrintContent", print);
				editor.putInt("lastPrintNum", printNum);
				editor.commit();
				// The print prompt appears only when the local setting, the server's isPrint and a
				// positive printNum all agree. For example, a printNum of 0 gives the plain
				// success dialog.
				if(flag&&isPrint&&printNum>0){
					mes = "使用成功，是否打印？";
					// A null print becomes "", so the Print button then shows the "无可打印的内容" toast
					// instead of sending anything.
					printStr=(print==null)?"":print;
					builder.setMessage(mes);
					builder.setPositiveButton("打印",
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// Message 1111 selects the socket path when Bluetooth is off,
									// and 2222 selects PrintActivity. finish() follows in both
									// cases.
									if(printStr!=null&&!printStr.equals("")){
										if(!useBluetooth)
										cHandler.sendEmptyMessage(1111);
										else
											cHandler.sendEmptyMessage(2222);
									}else{
										Toast.makeText(ScanResultActivity.this, "无可打印的内容", Toast.LENGTH_SHORT).show();
									}
									finish();
								}
							});
					builder.setNegativeButton("不打印", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					});
					builder.create().show();
				}else{
					mes = "使用成功!";
					builder.setMessage(mes);
					builder.setPositiveButton("确认",
							new android.content.DialogInterface.OnClickListener() {
		
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									finish();
								}
							});
					builder.create().show();
				}
			} else {
				// On failure the activity stays open, and confirming clears twice_code so a fresh
				// code must be entered.
				String mes = response.getDesc_result();
				builder.setMessage(mes);
				builder.setPositiveButton("确认",
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								twice_code.setText("");
							}
						});
				builder.create().show();
			}
		}
	}
	/**
	 * cSocket and cThread hold the connection and worker thread of the latest socket print.
	 */
	private Socket cSocket;
	private Thread cThread;
	 /**
	  * Created during construction with no Looper argument, so it handles messages on the thread
	  * that built the activity. Only 1111 and 2222 do anything.
	  */
	 private Handler cHandler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 1111:
						// The socket work runs on its own thread because Android does not allow
						// network I/O on the main thread.
						cThread = new Thread() {
							@Override
							public void run() {
								super.run();
								InputStream is = null;
								OutputStream os = null;
								try {
									SharedPreferences shared = getSharedPreferences("ScanClientProperties", Context.MODE_PRIVATE);
									// Host and port come from the "printerHost" and "printerPort"
									// preferences, falling back to ADDRESS and PORT.
									cSocket = new Socket(shared.getString("printerHost", ADDRESS), shared.getInt("printerPort", PORT));
									is = cSocket.getInputStream();
									os = cSocket.getOutputStream();
									String str="";
									// The content is repeated printNum times, each copy followed
									// by four CRLFs. For example, printNum 2 with "A" gives
									// "A\r\n\r\n\r\n\r\nA\r\n\r\n\r\n\r\n", which is sent as UTF-8
									// bytes.
									if(printNum>0&&printStr!=null&&!printStr.equals("")){
										for(int i=0;i<printNum;i++){
											str+=printStr+"\r\n\r\n\r\n\r\n";
										}
									}
									if(str!=null&&!str.equals("")){
										os.write(str.getBytes("utf-8"));
										os.flush();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}finally {
									try {
										if (is != null)
											is.close();
										if (os != null)
											os.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						};
						cThread.start();
						break;
					case 2222:
				// The Bluetooth path hands the content and copy count to PrintActivity through the
				// "print" and "num" extras.
				Intent intent=new Intent(ScanResultActivity.this, PrintActivity.class);
				intent.putExtra("print", printStr);
				intent.putExtra("num", printNum);
				startActivity(intent);
				break;
				default:
					break;
				}
			}
		};
		private final String ADDRESS = "192.168.1.109";
		private final int PORT = 8888;
		/**
		 * printStr, printNum and useBluetooth are written by useCallback before it posts to
		 * cHandler, and the handler and its thread read them.
		 */
		private String printStr;
		private int printNum=0;
		private boolean useBluetooth=true;
}
