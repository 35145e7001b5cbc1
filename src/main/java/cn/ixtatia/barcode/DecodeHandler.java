/*
 * Wraps a native decoder library, loaded when the class initializes, and exposes an initialization
 * call that passes no image data.
 */
package cn.ixtatia.barcode;

public final class DecodeHandler {
	
	static {
		System.loadLibrary("androidtcode-Decode");
	}

	public boolean initTDecode(byte[] pIMEI, byte[] pMd5Code) {
		// Only a positive native return counts as success.
		return TDecode(new byte[1], 0, 0, 0, pIMEI, pMd5Code,
				new byte[1024], 0, new int[1], new int[1], new int[1],
				new int[1]) > 0;
	}
	
	/**
	 * 解码器
	 */
	public native int TDecode(byte[] imgdata, int imgdatalen, int imgDataExp,
			int imgDataExpLen, byte[] pIMEI, byte[] pMd5Code, byte[] result,
			int maxsize, int[] totalpack, int[] encrypt, int[] autoup,
			int[] codename);

}
