/*
 * Shows download progress for an app update and starts the package installer when the download
 * finishes. onCreate starts UpPackage.downloadApk with this activity. setMax, setProgre and
 * overDownload post messages to a handler created with the activity, so the view updates run on
 * that handler's thread whichever thread calls them. Cancel sets UpPackage.is_cancel and closes
 * the window.
 */
package com.brilania.android.scan.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brilania.android.utils.FToolUtil;
import com.brilania.android.utils.UpPackage;

import java.io.File;

/**
 * 下载进度弹窗
 * 
 */
public class FCDownloadProBar extends Activity {
	private TextView tv_pro;
	private ProgressBar pb;
	private Button bt_cancel;
	private int maxPro = 0;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 0 carries the maximum, 1 the current progress and 2 the path of the finished
			// file.
			switch (msg.what) {
			case 0:
				Bundle b = msg.getData();
				maxPro = b.getInt("max");
				pb.setMax(maxPro);
				break;
			case 1:
				int progress = msg.getData().getInt("progress");
				pb.setProgress(progress);
				// Integer percent: progress 512 of max 2048 gives 25%. A message 0 must come
				// first, since maxPro starts at 0 and is the divisor.
				tv_pro.setText(((progress * 100) / maxPro) + "%");
				break;
			case 2:
				String filepath = msg.getData().getString("apkpath");
				File apk = new File(filepath);
				Intent in = new Intent();
				// The new-task flag and the APK MIME type let the system installer open the file;
				// this window then closes after handing it off.
				in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				in.setAction(Intent.ACTION_VIEW);
				in.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
				startActivity(in);
				finish();
				break;
			default:
				break;

			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.progrsbar);
		pb = (ProgressBar) findViewById(R.id.pb_package);
		bt_cancel = (Button) findViewById(R.id.cancel_download);
		tv_pro = (TextView) findViewById(R.id.tv_progress);
		
		UpPackage.downloadApk(this,FToolUtil.url_apk);
		
		bt_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 取消下载
				UpPackage.is_cancel=true;
				FCDownloadProBar.this.finish();
			}
		});
	}

	public void setMax(int max) {
		Message message = new Message();
		message.what = 0;
		Bundle b = new Bundle();
		b.putInt("max", max);
		message.setData(b);
		handler.sendMessage(message);
	}

	public void setProgre(int pro) {
		Message message = new Message();
		message.what = 1;
		Bundle b = new Bundle();
		b.putInt("progress", pro);
		message.setData(b);
		handler.sendMessage(message);
	}

	public void overDownload(String apkpath) {
		Message message = new Message();
		message.what = 2;
		Bundle b = new Bundle();
		b.putString("apkpath", apkpath);
		message.setData(b);
		handler.sendMessage(message);
	}

}
