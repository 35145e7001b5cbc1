/*
 * Static helpers that build and immediately show an AlertDialog with a message and one or two
 * buttons. Callers pass their own click listeners, and the overloads without button text fall back
 * to the fixed labels 确定 and 取消. callTel wires the positive button to place a phone call to the
 * number in the tel_number string resource.
 */
package com.brilania.android.scan.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;

import com.brilania.android.scan.activity.R;

public class CallDialog {
	


	/**
	 * The context is final because the anonymous positive listener reads it later, when the button
	 * is pressed, to resolve the number and start the call.
	 */
	public static void callTel(final Context context, String msg){
		new AlertDialog.Builder(context).setMessage(msg).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Uses the CALL action rather than DIAL, so the call starts without the dialer
				// asking first, which requires the CALL_PHONE permission.
				Intent intent = new Intent("android.intent.action.CALL", Uri.parse("tel:"+context.getResources().getString(R.string.tel_number)));
				context.startActivity(intent);
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();  
	}
	
	
	public static void showDialog(Context context, String msg,String posButton,String negButton,OnClickListener li,OnClickListener nli){
		new AlertDialog.Builder(context).setMessage(msg).setPositiveButton(posButton, li).setNegativeButton(negButton, nli).show();  
	}
	public static void showDialog(Context context, String msg,OnClickListener li,OnClickListener nli){
		showDialog(context, msg, "确定", "取消", li, nli);
	}public static void showDialog(Context context, String msg,OnClickListener li){
		showDialog(context, msg, "确定", "取消", li, null);
	}
	public static void showConfirmDialog(Context context, String msg,String posButton,OnClickListener li){
		new AlertDialog.Builder(context).setMessage(msg).setPositiveButton(posButton, li).show();  
	}
	public static void showConfirmDialog(Context context, String msg,OnClickListener li){
		new AlertDialog.Builder(context).setMessage(msg).setPositiveButton("确定", li).show();  
	}
	public static void showConfirmDialog(Context context, String msg){
		new AlertDialog.Builder(context).setMessage(msg).setPositiveButton("确定", null).show();  
	}
}
