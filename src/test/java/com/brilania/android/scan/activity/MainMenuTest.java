/*
 * Checks the main menu after a clerk login: the page each button opens, the slide-out settings
 * panel and the preferences its switches write, the Bluetooth printer page, the version check and
 * download, and the help and about pages. Helpers tap views by their text, read the next started
 * intent as a short name and send key presses. Each helper idles the main looper afterwards so
 * posted work has run.
 */
package com.brilania.android.scan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

public class MainMenuTest extends AppTest {

	SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE, so this is the same preferences file LoginTest reads.
		return app.getSharedPreferences("ScanClientProperties", 0);
	}

	/** Taps the row or button showing the text, as a clerk would. */
	static void tap(Activity page, String text) {
		// findViewsWithText searches the whole view tree, so the hit may be a label inside a row;
		// climbing the parents reaches the nearest clickable view, which takes the tap. With no
		// match, get(0) throws IndexOutOfBoundsException.
		ArrayList<View> found = new ArrayList<View>();
		page.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		View v = found.get(0);
		while (!v.isClickable())
			v = (View) v.getParent();
		v.performClick();
		idle();
	}

	static String started(Activity from) {
		Intent i = shadowOf(from).getNextStartedActivity();
		// Explicit intents give their short class name, such as .HelpActivity; implicit ones give
		// action and data, which is how a phone call intent compares equal to DIAL.
		return i.getComponent() != null ? i.getComponent().getShortClassName() : i.getAction() + " " + i.getData();
	}

	static void key(Activity page, int code) {
		// Only the key-down event is sent; the assertions below rely on the page reacting to it
		// alone.
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		idle();
	}

	static final String DIAL = Intent.ACTION_CALL + " tel:4008001140";

	@Test
	public void menuButtonsOpenTheirPagesAndKeysWorkThePanel() throws Exception {
		MainMenuActivity menu = loginAsClerk();
		String[] pages = { ".InputNumberActivity", ".ScanActivity", ".CodeSearchActivity", ".SendSearchActivity",
				".MessageActivity", ".HelpActivity" };
		View[] buttons = { menu.input, menu.scan, menu.search_code, menu.search_proof, menu.mymessage, menu.about_us };
		for (int i = 0; i < pages.length; i++) {
			buttons[i].performClick();
			// Index 3 is the send search button; its extra is read with peek because follow
			// consumes the intent.
			if (i == 3)
				assertTrue(shadowOf(menu).peekNextStartedActivity().getBooleanExtra("canSendMar", false));
			assertEquals(pages[i], follow(menu).getComponentName().getShortClassName());
		}
		// The unread counter, visible after login, is hidden by the time every page has been
		// visited.
		assertEquals(View.GONE, menu.message_number.getVisibility());
		menu.voice.performClick();
		AlertDialog call = waitForDialog();
		assertEquals("确定要呼叫码上114么", message(call));
		press(call, OK);
		assertEquals(DIAL, started(menu));

		// MENU toggles the settings panel; with the panel open, BACK closes it without finishing,
		// and a second BACK with it closed asks before finishing the page.
		key(menu, KeyEvent.KEYCODE_MENU);
		assertTrue(menu.mSlideHolder.isOpened());
		key(menu, KeyEvent.KEYCODE_MENU);
		assertFalse(menu.mSlideHolder.isOpened());
		key(menu, KeyEvent.KEYCODE_MENU);
		key(menu, KeyEvent.KEYCODE_BACK);
		assertFalse(menu.mSlideHolder.isOpened() || menu.isFinishing());
		key(menu, KeyEvent.KEYCODE_BACK);
		AlertDialog exit = waitForDialog();
		assertEquals("确定要退出扫码终端系统？", message(exit));
		press(exit, OK);
		assertTrue(menu.isFinishing());
	}

	@Test
	public void settingsPanelStoresEachSwitchAndClearLoginGoesBackToLogin() throws Exception {
		MainMenuActivity menu = loginAsClerk();
		// The help page is opened first so the clear-login step below can show that it also
		// finishes the other open pages.
		menu.about_us.performClick();
		Activity help = follow(menu);
		menu.setting.performClick();
		assertTrue(menu.mSlideHolder.isOpened());
		assertEquals("未设置", menu.blue_name.getText().toString());

		tap(menu, "消息推送");
		// Each tap on the push row flips openjpush, the check box and the push library's stopped
		// state together.
		assertFalse(prefs().getBoolean("openjpush", true) || menu.push_cb.isChecked());
		assertTrue(JPushInterface.stopped);
		tap(menu, "消息推送");
		assertTrue(prefs().getBoolean("openjpush", false) && menu.push_cb.isChecked());
		assertFalse(JPushInterface.stopped);

		// Switching print reminders off asks first: the negative button leaves the box checked and
		// writes nothing, OK stores false and hides the print menu, and switching back on needs no
		// confirmation.
		tap(menu, "打印提醒");
		AlertDialog ask = waitForDialog();
		assertEquals("关闭后用码将不再有打印提醒，确定关闭么？", message(ask));
		press(ask, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(menu.print_cb.isChecked());
		assertFalse(prefs().contains("print"));
		tap(menu, "打印提醒");
		press(waitForDialog(), OK);
		assertFalse(prefs().getBoolean("print", true) || menu.print_cb.isChecked());
		assertEquals(View.GONE, menu.print_menu.getVisibility());
		tap(menu, "打印提醒");
		assertTrue(prefs().getBoolean("print", false) && menu.print_cb.isChecked());
		assertEquals(View.VISIBLE, menu.print_menu.getVisibility());

		// One tap leaves both the stored flag and the box off.
		tap(menu, "蓝牙打印");
		assertFalse(prefs().getBoolean("usebluetooth", true) || menu.use_bluetooth.isChecked());

		tap(menu, "清空登录信息");
		AlertDialog clear = waitForDialog();
		assertEquals("确定要清空并退出登录么", message(clear));
		press(clear, OK);
		// Clearing removes the login keys but keeps the merchant id and the printing switch,
		// finishes the menu and help pages, and opens the login page with an empty form.
		for (String k : new String[] { "save", "name", "pas", "dev" })
			assertFalse(k, prefs().contains(k));
		assertEquals("M001", prefs().getString("merchantId", null));
		assertFalse(prefs().getBoolean("usebluetooth", true));
		assertTrue(menu.isFinishing() && help.isFinishing());
		LoginActivity login = (LoginActivity) follow(menu);
		assertEquals("", login.name.getText().toString());
	}

	BluetoothDevice device(BluetoothAdapter adapter, String address, String name, int bond) {
		BluetoothDevice d = adapter.getRemoteDevice(address);
		shadowOf(d).setName(name);
		shadowOf(d).setBondState(bond);
		return d;
	}

	@Test
	public void bluetoothPageListsPairsAndSavesThePrinterTheMenuShows() throws Exception {
		// Newer Android versions require these runtime permissions before the page may read or
		// scan for devices.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice paired = device(adapter, "00:11:22:33:44:55", "BT-P1", BluetoothDevice.BOND_BONDED);
		BluetoothDevice found = device(adapter, "00:11:22:33:44:66", "BT-P2", BluetoothDevice.BOND_NONE);
		// setCreatedBond(true) makes a pairing request on this device report success.
		shadowOf(found).setCreatedBond(true);
		shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
		MainMenuActivity menu = loginAsClerk();
		menu.blue_tooth.performClick();
		BlueToothSettingActivity page = (BlueToothSettingActivity) follow(menu);
		assertEquals("开启", page.textSwitch.getText().toString());
		assertTrue(adapter.isDiscovering());
		Intent foundIntent = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found);
		page.sendBroadcast(foundIntent);
		// The found broadcast is sent twice, yet the list holds two rows, so a device already
		// listed is not added again; each row reads state|name|address.
		page.sendBroadcast(foundIntent);
		idle();
		assertEquals("[已配对|BT-P1|00:11:22:33:44:55, 未配对|BT-P2|00:11:22:33:44:66]", page.lstDevices.toString());
		assertEquals(2, page.lvBTDevices.getAdapter().getCount());
		// A search clears the list and reloads the bonded devices, so with none bonded the list is
		// empty; the paired device is restored and found again so positions 0 and 1 hold the same
		// rows as before.
		shadowOf(adapter).setBondedDevices(Collections.emptySet());
		page.btnSearch.performClick();
		assertEquals(0, page.lvBTDevices.getCount());
		shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
		page.btnSearch.performClick();
		page.sendBroadcast(foundIntent);
		idle();

		// Tapping an unpaired row pairs it; tapping a paired one asks whether to make it the
		// default printer.
		shadowOf(page.lvBTDevices).performItemClick(1);
		assertEquals(BluetoothDevice.BOND_BONDED, found.getBondState());
		shadowOf(page.lvBTDevices).performItemClick(0);
		AlertDialog ask = waitForDialog();
		assertEquals("是否把BT-P1设成默认设备", message(ask));
		press(ask, OK);
		assertEquals("BT-P1", prefs().getString("bluename", null));
		assertEquals("00:11:22:33:44:55", prefs().getString("blueaddress", null));
		assertTrue(page.isFinishing());
		// Running onResume on the menu again makes it reread the saved printer name.
		new Instrumentation().callActivityOnResume(menu);
		assertEquals("BT-P1", menu.blue_name.getText().toString());
	}

	@Test
	public void bluetoothOffAsksToEnableAndNoAdapterClosesThePage() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		// With the adapter off, the page shows the off label and asks the system to turn on
		// Bluetooth through startActivityForResult.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		MainMenuActivity menu = loginAsClerk();
		menu.blue_tooth.performClick();
		BlueToothSettingActivity page = (BlueToothSettingActivity) follow(menu);
		assertEquals("关闭", page.textSwitch.getText().toString());
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(page).getNextStartedActivityForResult().intent.getAction());

		// When no Bluetooth support is reported, the page shows a toast and finishes as soon as it
		// opens.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		menu.blue_tooth.performClick();
		page = (BlueToothSettingActivity) follow(menu);
		assertEquals("本机没有蓝牙设备", ShadowToast.getTextOfLatestToast());
		assertTrue(page.isFinishing());
	}

	@Test
	public void updateDownloadsTheNewerVersionThenOpensTheInstaller() throws Exception {
		MainMenuActivity menu = loginAsClerk();
		menu.setting.performClick();
		// Raising the server's version makes it newer than the installed app, so the check starts
		// a download.
		scanServer.data().put("version", "2.1");
		tap(menu, "检查更新");
		FCDownloadProBar bar = (FCDownloadProBar) follow(menu);
		assertFalse(menu.mDialog.isShowing());
		// The download runs on a background thread, so the test waits for the installer intent
		// that the finished download starts.
		waitFor(() -> shadowOf(bar).peekNextStartedActivity() != null);
		Intent install = shadowOf(bar).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		int size = scanServer.data().getInt("apkSize");
		// The saved file, the percentage label and the bar's progress all match the full size the
		// server reports as apkSize.
		assertEquals(size, new File(install.getData().getPath()).length());
		assertEquals("100%", ((TextView) bar.findViewById(R.id.tv_progress)).getText().toString());
		assertEquals(size, ((ProgressBar) bar.findViewById(R.id.pb_package)).getProgress());
		assertTrue(bar.isFinishing());
	}

	@Test
	public void updateSaysLatestForTheSameVersionAndCancelStopsTheDownload() throws Exception {
		MainMenuActivity menu = loginAsClerk();
		menu.setting.performClick();
		tap(menu, "检查更新");
		assertEquals("已是最新版", ShadowToast.getTextOfLatestToast());
		assertFalse(menu.mDialog.isShowing());
		assertNull(shadowOf(menu).getNextStartedActivity());

		scanServer.data().put("version", "2.1");
		tap(menu, "检查更新");
		FCDownloadProBar bar;
		// the server answers one request at a time: holding it keeps the download from starting
		synchronized (scanServer) {
			bar = (FCDownloadProBar) follow(menu);
			bar.findViewById(R.id.cancel_download).performClick();
		}
		assertTrue(bar.isFinishing());
		ProgressBar pb = (ProgressBar) bar.findViewById(R.id.pb_package);
		// Reaching the full maximum shows the server answered after the cancel; the copy loop
		// checks the cancel flag before its first read, so progress stays 0 and no installer
		// starts, even after a pause.
		waitFor(() -> pb.getMax() == scanServer.data().optInt("apkSize"));
		Thread.sleep(300);
		idle();
		assertEquals(0, pb.getProgress());
		assertNull(shadowOf(bar).getNextStartedActivity());

		// With the server stopped, the check fails, shows the timeout toast and still closes the
		// waiting dialog.
		scanServer.stop();
		tap(menu, "检查更新");
		assertEquals("网络连接超时", ShadowToast.getTextOfLatestToast());
		assertFalse(menu.mDialog.isShowing());
	}

	@Test
	public void helpAndAboutCloseDialAndOpenTheMobileSite() throws Exception {
		MainMenuActivity menu = loginAsClerk();
		menu.about_us.performClick();
		HelpActivity help = (HelpActivity) follow(menu);
		// The help page's phone button dials the same number as the menu's voice button, and its
		// OK and back buttons both just close the page.
		help.phone_btn.performClick();
		AlertDialog call = waitForDialog();
		assertEquals("是否呼叫客服电话", message(call));
		press(call, OK);
		assertEquals(DIAL, started(help));
		help.okbutton.performClick();
		assertTrue(help.isFinishing());
		menu.about_us.performClick();
		help = (HelpActivity) follow(menu);
		help.back_btn.performClick();
		assertTrue(help.isFinishing());

		// The about page is reached from the login page's help button; its mobile-site button
		// passes the site in the url extra, and the web page loads it.
		LoginActivity login = (LoginActivity) launch();
		login.help.performClick();
		AboutUsActivity about = (AboutUsActivity) follow(login);
		about.moble_btn.performClick();
		MessageWebActivity web = (MessageWebActivity) follow(about);
		String url = "http://www.scanapp.example/mobile/index.htm";
		assertEquals(url, web.getIntent().getStringExtra("url"));
		assertEquals(url, shadowOf((WebView) web.findViewById(R.id.message_web)).getLastLoadedUrl());
		about.okbutton.performClick();
		assertTrue(about.isFinishing());
		login.help.performClick();
		about = (AboutUsActivity) follow(login);
		about.back_btn.performClick();
		assertTrue(about.isFinishing());
	}
}
