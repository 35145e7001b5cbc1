/*
 * Drives the voucher flow from the clerk's main menu and checks what the app shows, what it
 * changes in the scan server's in-memory data, and what it sends to a printer. The helpers chain
 * in a fixed order: inputPage reaches the number page, confirm submits a number, follow moves to
 * the result page, and use fills and submits that page. Several tests steer the app by editing
 * shared preferences or the server's live voucher records before or between steps, so later
 * requests see those changes.
 */
package com.brilania.android.scan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;

import com.brilania.android.scan.zxing.Constants;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Voucher by number, scan, T-code, use and print, from the main menu as a clerk reaches them. */
public class VoucherTest extends AppTest {

	/**
	 * The app's settings file. These tests read or set its print, usebluetooth, printerHost,
	 * printerPort, blueaddress and lastPrintContent keys.
	 */
	SharedPreferences prefs() {
		return app.getSharedPreferences("ScanClientProperties", Context.MODE_PRIVATE);
	}

	/**
	 * Returns the server's live record, so a put here changes what later requests see. By the
	 * assertions, index 0 is the balance voucher 100000000001 and index 1 is the times card
	 * 100000000002.
	 */
	JSONObject voucher(int i) throws Exception {
		return scanServer.data().getJSONObject("merchants").getJSONObject("M001").getJSONArray("vouchers").getJSONObject(i);
	}

	/** Types a number and presses 确认, the button the layout binds to confirmInput. */
	static void confirm(InputNumberActivity input, String number) {
		// The confirm button is taken as the third child of the text field's parent, so reordering
		// that layout breaks every test that uses this helper.
		input.input_number_text.setText(number);
		((ViewGroup) input.input_number_text.getParent()).getChildAt(2).performClick();
	}

	InputNumberActivity inputPage() throws Exception {
		MainMenuActivity menu = loginAsClerk();
		menu.input.performClick();
		return (InputNumberActivity) follow(menu);
	}

	ScanResultActivity verify(String number) throws Exception {
		InputNumberActivity input = inputPage();
		confirm(input, number);
		return (ScanResultActivity) follow(input);
	}

	/** Fills the result page, presses 确认使用 and returns the dialog that answers. */
	static AlertDialog use(ScanResultActivity page, String amount, String points, String code) throws Exception {
		// Closes any dialog left from an earlier call, so repeated calls on the same page each
		// wait for a fresh answer.
		if (ShadowDialog.getLatestDialog() != null)
			ShadowDialog.getLatestDialog().dismiss();
		page.Monetary.setText(amount);
		page.et_jifen.setText(points);
		page.twice_code.setText(code);
		page.use.performClick();
		return waitForDialog();
	}

	static String text(android.widget.TextView view) {
		return view.getText().toString();
	}

	@Test
	public void voucherByNumberOpensItsResultPage() throws Exception {
		// Goes through login, the input page and the number page to reach the result page.
		ScanResultActivity result = verify("100000000002");
		assertEquals("100000000002", text(result.barcode_Right));
		assertEquals("洗车次卡", text(result.name_Right));
		assertEquals("次卡", text(result.type_Right));
	}

	@Test
	public void inputRefusals() throws Exception {
		InputNumberActivity input = inputPage();
		// Only the empty-number text is absent from ScanServer. The other three are refusals from
		// its findVoucher and verify.
		String[][] cases = { { "", "券号不能为空" }, { "999", "该券不存在" }, { "100000000003", "该券已使用完" },
				{ "100000000004", "该券已过期" } };
		// The same input page is reused for every case, and OK is pressed each time so the next
		// case starts without a dialog open.
		for (String[] c : cases) {
			confirm(input, c[0]);
			AlertDialog dialog = waitForDialog();
			assertEquals(c[1], message(dialog));
			press(dialog, OK);
		}
		// None of the refused numbers may leave the input page.
		assertNull(shadowOf(input).getNextStartedActivity());
	}

	@Test
	public void scannedBarcodeIsVerified() throws Exception {
		MainMenuActivity menu = loginAsClerk();
		menu.scan.performClick();
		ScanActivity scan = (ScanActivity) follow(menu);
		Camera camera = ReflectionHelpers.getField(scan, "mCamera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// This is the NV21 preview size: a full-resolution luminance plane followed by half as
		// many chroma bytes. For example, a 640×480 preview gives 460800 bytes, of which the first
		// 307200 are luminance.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		// An all-white frame holds no barcode, so it must not start any page.
		shadowOf(camera).invokePreviewCallback(frame);
		assertNull(shadowOf(scan).getNextStartedActivity());
		BitMatrix bits = new MultiFormatWriter().encode("100000000002", BarcodeFormat.CODE_128, size.width, size.height);
		// Only the luminance plane is darkened, at y*width+x, where a set bit marks a bar. The
		// chroma bytes stay at 255.
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				if (bits.get(x, y))
					frame[y * size.width + x] = 0;
		shadowOf(camera).invokePreviewCallback(frame);
		Intent intent = shadowOf(scan).peekNextStartedActivity();
		assertEquals("100000000002", intent.getStringExtra(Constants.CODE));
		assertEquals("CODE_128", intent.getStringExtra(Constants.CODE_TYPE));
		// The intent from the scan page leads through one more page before the result page, hence
		// two follows.
		ScanResultActivity result = (ScanResultActivity) follow(follow(scan));
		assertEquals("洗车次卡", text(result.name_Right));
	}

	@Test
	public void tCodeIsResolvedToItsAssistCode() throws Exception {
		loginAsClerk();
		// A TCODE intent opens the input page directly with the code. The T-code is resolved to
		// its assist code, and the voucher is then found by that assist code rather than by
		// barcode.
		Intent intent = new Intent(app, InputNumberActivity.class).putExtra(Constants.CODE_TYPE, "TCODE");
		InputNumberActivity input = (InputNumberActivity) open(new Intent(intent).putExtra(Constants.CODE, "T0000000001"));
		ScanResultActivity result = (ScanResultActivity) follow(input);
		assertEquals("100000000005", text(result.barcode_Right));
		assertEquals("咖啡兑换券", text(result.name_Right));

		open(new Intent(intent).putExtra(Constants.CODE, "T0000000009"));
		// This text is the refusal IxtaTiaServer gives when its barcodes map has no entry for the
		// T-code.
		assertEquals("条码不存在或已失效", message(waitForDialog()));
	}

	@Test
	public void useLowersTimesLeft() throws Exception {
		ScanResultActivity result = verify("100000000002");
		assertEquals(View.VISIBLE, result.remainT.getVisibility());
		assertEquals(View.GONE, result.remainM.getVisibility());
		assertEquals("10.00", text(result.fixFee_Right));
		for (View v : new View[] { result.discountR_line, result.twoedit, result.layjifen })
			assertEquals(View.GONE, v.getVisibility());
		// A times card always uses 1 on the server, so a remain of 5 becomes "4" through
		// BigDecimal subtraction.
		assertEquals("使用成功!", message(use(result, "", "", "")));
		assertEquals("4", voucher(1).getString("remain"));
		// Sets isPrint on the server record. The next use must still answer with the plain success
		// text.
		voucher(1).put("isPrint", true);
		assertEquals("使用成功!", message(use(result, "", "", "")));
	}

	@Test
	public void useChecksAndRefusal() throws Exception {
		ScanResultActivity result = verify("100000000001");
		for (View v : new View[] { result.remainM, result.discountR_line, result.amount_ll, result.revalide_ll, result.layjifen })
			assertEquals(View.VISIBLE, v.getVisibility());
		assertEquals(View.GONE, result.fixF_line.getVisibility());
		assertEquals("9.5", text(result.discountRate_Right));
		assertEquals("200.00", text(result.remainMoney_Right));
		// Each bad amount is paired with valid points, so amount is checked before points. None of
		// these texts comes from ScanServer, whose own amount refusal reads differently.
		String[][] cases = { { "", "5", "请输入消费金额" }, { "abc", "5", "请输入以元为单位的消费金额" }, { "-1", "5", "消费金额请输入正数" },
				{ "30", "", "请输入获取积分" }, { "30", "x", "请输入一个正整数" }, { "30", "0", "积分请输入正数" } };
		for (String[] c : cases)
			assertEquals(c[2], message(use(result, c[0], c[1], "1")));
		assertEquals("请输入二次验证码", message(use(result, "30", "5", "")));
		// A wrong second code is refused by the server. After OK, the page must clear the code
		// field.
		AlertDialog refused = use(result, "30", "5", "1111");
		assertEquals("二次验证码错误", message(refused));
		press(refused, OK);
		assertEquals("", text(result.twice_code));
		assertEquals("使用成功，是否打印？", message(use(result, "30", "5", "8888")));
		// 200.00 minus 30 keeps the scale of 2 and gives "170.00".
		assertEquals("170.00", voucher(0).getString("remain"));
		// With the print setting off, the print question is dropped. This second use also deducts
		// another 30 on the server.
		prefs().edit().putBoolean("print", false).commit();
		assertEquals("使用成功!", message(use(result, "30", "5", "8888")));
	}

	@Test
	public void printSendsCopiesToTheNetworkPrinter() throws Exception {
		// Port 0 picks a free port, and a backlog of 1 is enough for the single connection.
		try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			prefs().edit().putBoolean("usebluetooth", false).putString("printerHost", "127.0.0.1")
					.putInt("printerPort", printer.getLocalPort()).commit();
			ScanResultActivity result = verify("100000000001");
			press(use(result, "30", "5", "8888"), OK);
			String receipt = prefs().getString("lastPrintContent", null) + "\r\n\r\n\r\n\r\n";
			// Makes accept fail after 10 s instead of hanging if the app never connects.
			printer.setSoTimeout(10000);
			try (Socket s = printer.accept(); InputStream in = s.getInputStream()) {
				// readAllBytes returns only once the app closes the socket. The expected text is
				// two copies, each followed by four CRLFs.
				assertEquals(receipt + receipt, new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
	}

	@Test
	public void bluetoothPrintReprintAndNothingToPrint() throws Exception {
		shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
		prefs().edit().putString("blueaddress", "00:11:22:33:44:55").commit();
		// An empty printContent is returned as is because the record has that key, which gives the
		// nothing-to-print case below.
		voucher(1).put("isPrint", true).put("printNum", 1).put("printContent", "");
		MainMenuActivity menu = loginAsClerk();
		menu.print_menu.performClick();
		// No voucher has been used yet, so there is no last record to reprint.
		assertEquals("最后一次用码记录有误", ShadowToast.getTextOfLatestToast());

		menu.input.performClick();
		InputNumberActivity input = (InputNumberActivity) follow(menu);
		confirm(input, "100000000002");
		press(use((ScanResultActivity) follow(input), "", "", ""), OK);
		assertEquals("无可打印的内容", ShadowToast.getTextOfLatestToast());

		confirm(input, "100000000001");
		ScanResultActivity result = (ScanResultActivity) follow(input);
		press(use(result, "30", "5", "8888"), OK);
		follow(result);
		// Printing completes asynchronously, so the test waits for the closing toast before
		// reading the socket.
		waitFor(() -> "打印完成".equals(ShadowToast.getTextOfLatestToast()));
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		String receipt = prefs().getString("lastPrintContent", null) + "\r\n\r\n\r\n\r\n";
		assertEquals(receipt + receipt, new String(sink.readNBytes(sink.available()), StandardCharsets.UTF_8));

		menu.print_menu.performClick();
		// Reprinting the last use opens a page carrying the saved receipt and a copy count of 2.
		Intent again = shadowOf(menu).getNextStartedActivity();
		assertEquals(receipt.trim(), again.getStringExtra("print").trim());
		assertEquals(2, again.getIntExtra("num", 0));
	}
}
