/*
 * The README's start command: runs the app under Robolectric on this machine. Starts both
 * stand-in servers on the app's URL settings, gives the emulated phone an IMEI, opens the
 * launcher activity as the home screen would and prints what the login screen shows.
 * Run with: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.brilania.android.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		ScanServer scan = ScanServer.start(18080, System.getProperty("scanData", "stubs/data/scan-server.json"));
		IxtaTiaServer ixtatia = IxtaTiaServer.start(18081, "stubs/data/ixtatia-server.json");
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("860000000000001");
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> cls = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, launcher).setup().get();
		for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("Started " + activity.getClass().getSimpleName() + "; it shows:");
		print(activity.getWindow().getDecorView());
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		System.out.println("Terminal number (deverdeID): "
				+ app.getSharedPreferences("ScanClientProperties", 0).getString("deverdeID", null));
		scan.stop();
		ixtatia.stop();
	}

	private static void print(View view) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			System.out.println("  " + ((TextView) view).getText() + " " + ((TextView) view).getHint());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			print(((ViewGroup) view).getChildAt(i));
		}
	}
}
