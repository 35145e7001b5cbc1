/*
 * Downloads a file over HTTP on a new background thread into the activity's external files
 * directory, reports byte counts to the progress activity, and hands it the saved path when done.
 * A shared static flag, reset at each start, lets other code stop the copy loop.
 */
package com.brilania.android.utils;

import com.brilania.android.scan.activity.FCDownloadProBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 下载升级包，进度报告给下载进度弹窗
 */
public class UpPackage {
	/** 为 true 时停止下载 */
	public static boolean is_cancel = false;

	public static void downloadApk(final FCDownloadProBar activity, final String url) {
		is_cancel = false;
		new Thread() {
			@Override
			public void run() {
				try {
					HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
					HttpEntity entity = response.getEntity();
					// The bar's maximum is the response's declared length and setProgre gets the
					// running total, so a complete copy ends with progress equal to the maximum.
					activity.setMax((int) entity.getContentLength());
					File apk = new File(activity.getExternalFilesDir(null), FConstant.apk_name);
					InputStream is = entity.getContent();
					FileOutputStream fos = new FileOutputStream(apk);
					byte[] buf = new byte[1024];
					int count = 0;
					int len;
					while (!is_cancel && (len = is.read(buf)) != -1) {
						fos.write(buf, 0, len);
						count += len;
						activity.setProgre(count);
					}
					fos.close();
					is.close();
					// A cancelled download skips overDownload, so the partly written file is never
					// handed on.
					if (!is_cancel)
						activity.overDownload(apk.getAbsolutePath());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
