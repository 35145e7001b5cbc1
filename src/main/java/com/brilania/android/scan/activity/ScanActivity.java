package com.brilania.android.scan.activity;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.ixtatia.barcode.DecodeHandler;
import cn.ixtatia.barcode.IxtaTiaServiceTask;

import com.brilania.android.scan.zxing.Constants;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.PlanarYUVLuminanceSource;

/**
 * 扫描页面：相机预览的每一帧先交给银河T码解码器，再交给 ZXing，识别后转到验券页面
 */
public class ScanActivity extends CustomActivity implements Camera.PreviewCallback, SurfaceHolder.Callback {

	private Camera mCamera;
	private SurfaceView mPreview;
	private boolean mDecoded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPreview = new SurfaceView(this);
		mPreview.getHolder().addCallback(this);
		setContentView(mPreview);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			mCamera = Camera.open();
			mCamera.setPreviewCallback(this);
			mCamera.startPreview();
		} catch (RuntimeException e) {
			Log.e(TAG, "camera open failed", e);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (mDecoded || data == null)
			return;
		Camera.Size size = camera.getParameters().getPreviewSize();
		String code = null;
		String codeType = null;
		if (IxtaTiaServiceTask.isDecoderInit) {
			byte[] result = new byte[1024];
			String imei = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			int length = new DecodeHandler().TDecode(data, data.length, size.width, size.height,
					imei == null ? new byte[1] : imei.getBytes(), new byte[1], result, result.length,
					new int[1], new int[1], new int[1], new int[1]);
			if (length > 0) {
				code = new String(result, 0, length).trim();
				codeType = "TCODE";
			}
		}
		if (code == null) {
			try {
				Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
						new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width,
								size.height, false))));
				code = result.getText();
				codeType = result.getBarcodeFormat().name();
			} catch (Exception e) {
				// 本帧没有识别到条码
				return;
			}
		}
		mDecoded = true;
		Intent intent = new Intent(this, InputNumberActivity.class);
		intent.putExtra(Constants.CODE, code);
		intent.putExtra(Constants.CODE_TYPE, codeType);
		startActivity(intent);
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			if (mCamera != null)
				mCamera.setPreviewDisplay(holder);
		} catch (Exception e) {
			Log.e(TAG, "preview display failed", e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
