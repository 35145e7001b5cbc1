/*
 * Stand-in for the native T-code decoder libandroidtcode-Decode, which cannot be had: a
 * Robolectric shadow of cn.ixtatia.barcode.DecodeHandler that loads no library and decodes
 * nothing. TDecode answers 0, so initTDecode accepts no activation code: the decoder licence
 * check stays in force.
 */
package com.brilania.android.stubs;

import cn.ixtatia.barcode.DecodeHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DecodeHandler.class)
public class ShadowDecodeHandler {

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	public int TDecode(byte[] imgdata, int imgdatalen, int imgDataExp, int imgDataExpLen, byte[] pIMEI,
			byte[] pMd5Code, byte[] result, int maxsize, int[] totalpack, int[] encrypt, int[] autoup,
			int[] codename) {
		return 0;
	}
}
