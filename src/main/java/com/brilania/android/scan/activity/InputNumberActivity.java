/*
 * Takes a voucher code and hands it to AnsyServiceEngine.voucher with a confirmCallback while a
 * waiting indicator shows. The code comes either from the launching intent's "code" extra, sent at
 * once in onCreate, or from the text field when confirmInput runs. The callback stops waiting and
 * shows the response's desc_result in a dialog when the state is "1". Otherwise it stores the
 * response on the application and opens ScanResultActivity with the code. inputNumber holds the
 * last code sent and is read again by the callback.
 */
package com.brilania.android.scan.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.brilania.android.framework.ListenerAdapter;
import com.brilania.android.framework.Page;
import com.brilania.android.framework.ViewItem;
import com.brilania.android.scan.engine.AnsyServiceCallback;
import com.brilania.android.scan.engine.AnsyServiceEngine;
import com.brilania.android.scan.engine.ServiceResponse;
import com.brilania.android.scan.view.CallDialog;
import com.brilania.android.utils.FConstant;

@Page(layoutId = R.layout.input)
public class InputNumberActivity extends CustomActivity {

	@ViewItem(itemId = R.id.input_number_text)
	protected EditText input_number_text;
	@ListenerAdapter(forwardPage = ScanActivity.class)
	@ViewItem(itemId = R.id.input_scan_proof)
	protected TextView input_scan_proof;
	@ListenerAdapter(forwardPage = MainMenuActivity.class)
	@ViewItem(itemId = R.id.scan_cancle_button)
	protected View scan_cancle_button;
	/**
	 * Last code sent; confirmCallback reads it to fill the "number" extra, so it is set before
	 * each voucher call.
	 */
	private String inputNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so this call precedes
		// super.onCreate.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		inputNumber = intent.getStringExtra("code");
		
		// A missing or blank "code" extra skips the lookup and leaves the page waiting for typed
		// input. The trimmed code is sent along with the "codeType" extra, while inputNumber keeps
		// the untrimmed value.
		if (inputNumber != null && !inputNumber.trim().equals("")) {
			AnsyServiceEngine.voucher(inputNumber.trim(), new confirmCallback(),intent.getStringExtra("codeType"));
			startWaiting();
		}
	}

	/**
	 * Reads and trims the typed code and hides the soft keyboard, then either sends the code or,
	 * when it is empty, shows the notNull string in a dialog.
	 */
	public void confirmInput(View v) {
		inputNumber = input_number_text.getText().toString().trim();

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); // 隐藏输入法
		imm.hideSoftInputFromWindow(input_number_text.getWindowToken(), 0);

		if (inputNumber != null && !inputNumber.trim().equals("")) {
			// Stored in a static field so the callback can put the code back into the field after
			// opening the result page.
			FConstant.CodeId = inputNumber;
			Log.i("InputNumberActivity", "checkNull new  CheckType");
			// Unlike the intent path in onCreate, no code type is passed here.
			AnsyServiceEngine.voucher(inputNumber, new confirmCallback());
			startWaiting();
		} else {
			CallDialog.showConfirmDialog(this, getResources().getString(R.string.notNull));

		}
	}

	class confirmCallback implements AnsyServiceCallback {

		@Override
		public void onServiceCallback(ServiceResponse response) {
			stopWaiting();
			String yesorno = response.getState();
			// State "1" shows the server's description and stays on this page; any other state is
			// treated as a result to display.
			if (yesorno.equals("1")) {
				String desc_result = response.desc_result;
				CallDialog.showConfirmDialog(InputNumberActivity.this, desc_result);
			} else {
				((ScanClientApplication) getApplication()).tcodeResponse = response;
				// ScanResultActivity gets the response through the application field set above,
				// and gets the code only when inputNumber is non-empty.
				Intent intent = new Intent(InputNumberActivity.this, ScanResultActivity.class);
				if (inputNumber != null && !inputNumber.equals("")) {
					intent.putExtra("number", inputNumber);
				}
				startActivity(intent);
				// 在输入框中保留已输入的券号
				if(FConstant.CodeId!=null){
				input_number_text.setText(FConstant.CodeId);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.setintent(MainMenuActivity.class);
	}

}
