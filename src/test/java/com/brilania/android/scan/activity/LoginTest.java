/*
 * Drives the login page through Robolectric against the test servers set up by AppTest. It covers
 * first-start terminal registration with the decoder licence refused, a saved login that opens the
 * main menu and refills the form on the next start, refusals for blank or wrong credentials, and
 * the push broadcasts. Each test checks what the pages stored through prefs().
 */
package com.brilania.android.scan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import cn.ixtatia.barcode.IxtaTiaServiceTask;
import cn.jpush.android.api.JPushInterface;

import com.brilania.android.framework.ViewItem;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

	SharedPreferences prefs() {
		return app.getSharedPreferences("ScanClientProperties", Context.MODE_PRIVATE);
	}

	@Test
	public void startRegistersTerminalAndDecoderLicenceStaysRefused() throws Exception {
		LoginActivity login = (LoginActivity) launch();
		assertTrue(app instanceof ScanClientApplication);
		// Each field marked with ViewItem must already be bound to a view once the activity is set
		// up.
		for (Field field : LoginActivity.class.getDeclaredFields()) {
			if (field.isAnnotationPresent(ViewItem.class)) {
				assertNotNull(field.getName(), field.get(login));
			}
		}
		// The toast marks the end of start-up work, so the stored number can be read after this
		// wait.
		waitFor(() -> ShadowToast.getLatestToast() != null);
		String number = prefs().getString("deverdeID", null);
		assertTrue(number.matches("\\d{8,}"));
		// On this first start the number label stays empty; the number appears on the next launch
		// below.
		assertEquals("", login.sID.getText().toString());
		assertEquals("解码库加载失败，请尝试重新启动程序或者联系我们", ShadowToast.getTextOfLatestToast());
		assertFalse(IxtaTiaServiceTask.isDecoderInit);
		login.login.performClick();
		assertEquals("请等待解码库初始化", ShadowToast.getTextOfLatestToast());
		login = (LoginActivity) launch();
		// Worked example: a stored number 12345678901 is shown after the prefix as 1234 5678 901;
		// the eight-digit minimum checked above keeps substring(8) in range.
		assertEquals("终端编号：" + number.substring(0, 4) + " " + number.substring(4, 8) + " " + number.substring(8),
				login.sID.getText().toString());
	}

	@Test
	public void loginStoresItAndOpensMenuThenNextStartRefillsTheForm() throws Exception {
		// The push alias is a static field that would otherwise carry over from an earlier test.
		JPushInterface.alias = null;
		LoginActivity login = launchActivated();
		login.checkbox.setChecked(true);
		login.devCheckBox.setChecked(true);
		login.name.setText("clerk");
		login.password.setText("123456");
		login.login.performClick();
		MainMenuActivity menu = (MainMenuActivity) follow(login);
		assertEquals(7, menu.getIntent().getIntExtra("msgsize", 0));
		assertTrue(menu.getIntent().getBooleanExtra("isSendMar", false));
		assertEquals(View.VISIBLE, menu.message_number.getVisibility());
		assertEquals("M001", prefs().getString("merchantId", null));
		assertEquals("clerk", prefs().getString("name", null));
		assertEquals("123456", prefs().getString("pas", null));
		assertTrue(prefs().getBoolean("save", false) && prefs().getBoolean("dev", false));
		// The terminal number doubles as the push alias, and the merchant id is the single tag.
		assertEquals(prefs().getString("deverdeID", null), JPushInterface.alias);
		assertEquals(Collections.singleton("M001"), JPushInterface.tags);
		assertTrue(login.isFinishing());

		LoginActivity again = (LoginActivity) launch();
		assertEquals("clerk", again.name.getText().toString());
		assertEquals("123456", again.password.getText().toString());
		assertTrue(again.checkbox.isChecked() && again.devCheckBox.isChecked());
		// The stored number starts with the same four digits as the IMEI set up in AppTest.
		assertTrue(again.sID.getText().toString().startsWith("终端编号：8600 "));
		again.checkbox.setChecked(false);
		again.login.performClick();
		follow(again);
		// With the save box cleared, a login stores an empty password in place of the old one.
		assertEquals("", prefs().getString("pas", null));
	}

	@Test
	public void loginRefusals() throws Exception {
		LoginActivity login = launchActivated();
		login.login.performClick();
		assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
		login.name.setText("clerk");
		login.login.performClick();
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());

		login.password.setText("wrong");
		login.login.performClick();
		AlertDialog dialog = waitForDialog();
		assertEquals("登录用户名或密码错误!", message(dialog));
		press(dialog, OK);
		// Confirming the wrong-password dialog clears both fields.
		assertEquals("", login.name.getText().toString());
		assertEquals("", login.password.getText().toString());

		login.name.setText("nobody");
		login.password.setText("x");
		login.login.performClick();
		// Waiting for a different dialog keeps waitForDialog from returning the one just
		// confirmed.
		waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
		assertEquals("该用户不存在!", message(waitForDialog()));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void notificationOpensLoginOnlyWhenNoPageIsUp() throws Exception {
		Intent opened = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).setPackage(app.getPackageName());
		app.sendBroadcast(opened);
		idle();
		// With no activity open, opening a notification starts the login page from the application
		// context.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());

		launch();
		app.sendBroadcast(opened);
		idle();
		assertNull(shadowOf(app).getNextStartedActivity());

		// The custom-message handler prints to System.out, so stdout is captured as UTF-8 and
		// restored in finally even if the broadcast throws.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			app.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).setPackage(app.getPackageName())
					.putExtra(JPushInterface.EXTRA_MESSAGE, "今晚升级"));
			idle();
		} finally {
			System.setOut(old);
		}
		assertTrue(out.toString("UTF-8").contains("收到了自定义消息。消息内容是：今晚升级"));
	}
}
