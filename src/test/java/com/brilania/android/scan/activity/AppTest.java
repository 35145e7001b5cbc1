package com.brilania.android.scan.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import cn.ixtatia.barcode.IxtaTiaServiceTask;

import com.brilania.android.scan.engine.AnsyServiceEngine;
import com.brilania.android.stubs.IxtaTiaServer;
import com.brilania.android.stubs.ScanServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Starts both stand-in servers on the app's URL settings and opens the app from its launcher. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * LoginTest expects the shown terminal number to begin with this IMEI's first four digits,
	 * "8600".
	 */
	static final String IMEI = "860000000000001";
	ScanServer scanServer;
	IxtaTiaServer ixtatiaServer;
	Application app;

	@Before
	public void startServers() throws Exception {
		// The ports must match the URL settings the app uses, or every request fails as a network
		// timeout.
		scanServer = ScanServer.start(18080, "stubs/data/scan-server.json");
		ixtatiaServer = IxtaTiaServer.start(18081, "stubs/data/ixtatia-server.json");
		// a new install: the app's statics start as after a fresh start
		ScanClientApplication.init = false;
		IxtaTiaServiceTask.isDecoderInit = false;
		for (String field : new String[] { "DEVICE_ID", "AUTH_INFO", "VERIFY_CODE_URL" }) {
			ReflectionHelpers.setStaticField(IxtaTiaServiceTask.class, field, null);
		}
		// Statics outlive a test in the same JVM, so a cancel left set by an earlier test would
		// stop this test's requests.
		AnsyServiceEngine.KEY_CANCEL = false;
		app = RuntimeEnvironment.getApplication();
		// The permission is granted before the device id is set so that the app's read of the IMEI
		// succeeds.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setDeviceId(IMEI);
	}

	@After
	public void stopServers() {
		scanServer.stop();
		ixtatiaServer.stop();
	}

	/** Opens the launcher activity as the home screen would. */
	Activity launch() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		// This resolves to null, and the next line throws, if the manifest declares no launcher
		// activity.
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		intent.setClassName(app, info.activityInfo.name);
		return open(intent);
	}

	/**
	 * Launches until the terminal is registered (the refused licence shows its toast), opens the
	 * app again to read the stored number, then activates the decoder as its licence would.
	 */
	LoginActivity launchActivated() throws Exception {
		launch();
		// The toast is shown only once registration has finished, so the terminal number is stored
		// from then on.
		waitFor(() -> ShadowToast.getLatestToast() != null);
		LoginActivity login = (LoginActivity) launch();
		// The flag is set after the second launch so that the app's own start-up cannot reset it.
		IxtaTiaServiceTask.isDecoderInit = true;
		return login;
	}

	/** Logs in as the clerk of merchant M001 and opens the main menu. */
	MainMenuActivity loginAsClerk() throws Exception {
		LoginActivity login = launchActivated();
		login.name.setText("clerk");
		login.password.setText("123456");
		login.login.performClick();
		return (MainMenuActivity) follow(login);
	}

	@SuppressWarnings("unchecked")
	Activity open(Intent intent) throws Exception {
		// This needs an explicit component; implicit intents such as a dial intent would throw
		// here.
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup() runs create, start and resume, and idle() then runs whatever those steps posted.
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return activity;
	}

	/** Opens the page the given one started (waiting for it), as the system would. */
	Activity follow(Activity from) throws Exception {
		// peek does not consume the intent, so the poll can retry; the get below removes it.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return open(shadowOf(from).getNextStartedActivity());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds; background tasks post their results there. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// This is a 20-second cap on real time, because background threads do not follow the
		// shadowed clock.
		long end = System.currentTimeMillis() + 20000;
		idle();
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The sleep gives the app's worker threads time to run before the looper is drained
			// again.
			Thread.sleep(20);
			idle();
		}
	}

	/** Waits for an alert dialog other than the waiting one and returns it. */
	static AlertDialog waitForDialog() throws InterruptedException {
		// ProgressDialog extends AlertDialog, so the waiting dialog has to be excluded by name;
		// isShowing skips ones already dismissed.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	static void press(AlertDialog dialog, int which) {
		// The idle runs the work the button's listener posts, such as dismissing the dialog or
		// starting a page.
		dialog.getButton(which).performClick();
		idle();
	}

	static final int OK = DialogInterface.BUTTON_POSITIVE;
}
