/*
 * Drives the status bar views of Home and of the lock screen through Robolectric shadows. The
 * inputs are a sticky battery broadcast, the telephony operator and signal strength, connectivity,
 * and the default time zone together with the time-format preference. Helpers build the
 * activities, inject a GSM signal strength and read back views, with litBars counting the bars
 * drawn from the on drawable. restore() puts the default time zone back and tears down any lock
 * screen a test kept in the lock field.
 */
package com.torsalin.launcher8hd.statusbar;

import static com.torsalin.launcher8hd.TestSupport.context;
import static com.torsalin.launcher8hd.TestSupport.idle;
import static com.torsalin.launcher8hd.TestSupport.key;
import static com.torsalin.launcher8hd.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsalin.launcher8hd.R;
import com.torsalin.launcher8hd.launcher.Home;
import com.torsalin.launcher8hd.lock.IphoneLockscreenActivity;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class StatusBarControllerTest {
	/**
	 * Captured when the test instance is built, so restore() can undo the setDefault call in the
	 * noon test.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private ActivityController<IphoneLockscreenActivity> lock;

	@After
	public void restore() {
		TimeZone.setDefault(zone);
		if (lock != null) {
			// Only the noon test sets lock; stepping it through pause, stop and destroy runs its
			// teardown callbacks.
			lock.pause().stop().destroy();
		}
	}

	private static Home home() {
		return Robolectric.buildActivity(Home.class).setup().get();
	}

	private static TelephonyManager telephony() {
		return (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
	}

	private static void signal(int asu) {
		// ASU is turned into GSM dBm as asu * 2 - 113, so ASU 12 gives -89. ASU 99 maps to
		// Integer.MAX_VALUE, the platform's value for unavailable.
		CellSignalStrengthGsm gsm = new CellSignalStrengthGsm(asu == 99 ? Integer.MAX_VALUE : asu * 2 - 113, 0, Integer.MAX_VALUE);
		shadowOf(telephony()).setSignalStrength(new SignalStrength(new CellSignalStrengthCdma(), gsm,
				new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(), new CellSignalStrengthNr()));
	}

	private static int litBars(Activity activity) {
		int[] ids = {R.id.signal_level_1, R.id.signal_level_2, R.id.signal_level_3, R.id.signal_level_4, R.id.signal_level_5};
		int lit = 0;
		for (int id : ids) {
			// A bar counts as lit only if its drawable was created from signal_on.
			if (shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId() == R.drawable.signal_on) {
				lit++;
			}
		}
		return lit;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsBatteryWifiSignalOperatorAndClock() {
		// It is sent as sticky before Home is built, so it is delivered as soon as a receiver
		// registers for it.
		context().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 45)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
		shadowOf(telephony()).setNetworkOperatorName("Carrier");
		Home home = home();
		assertEquals("45%", text(home, R.id.battery_level));
		// 45% of the 27 dp bar, at 1 px a dp.
		assertEquals(12, home.findViewById(R.id.battery_icon_bg).getLayoutParams().width);
		assertEquals(R.drawable.battery_charge_on,
				shadowOf(((ImageView) home.findViewById(R.id.battery_charge)).getDrawable()).getCreatedFromResId());

		ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Makes a connected Wi-Fi network the active one; after the Wi-Fi STATE_CHANGE broadcast,
		// the icon is expected to be visible.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		home.sendBroadcast(new Intent("android.net.wifi.STATE_CHANGE"));
		idle();
		assertEquals(View.VISIBLE, home.findViewById(R.id.wifi_icon).getVisibility());

		// ASU 12 lies in the top band, so all five bars should be lit.
		signal(12);
		assertEquals(5, litBars(home));
		assertEquals("Carrier", text(home, R.id.operator_name));
		assertTrue(text(home, R.id.clock).matches("\\d\\d:\\d\\d"));
	}

	@Test
	public void signalStrengthGivesBars() {
		Home home = home();
		// Pairs of ASU and expected bars that probe the band edges: 2 gives 0, 3 and 5 both give
		// 2, and 6 gives 3.
		int[][] asuToBars = {{99, 0}, {2, 0}, {3, 2}, {5, 2}, {6, 3}, {8, 4}, {11, 4}, {31, 5}};
		for (int[] pair : asuToBars) {
			signal(pair[0]);
			assertEquals("ASU " + pair[0], pair[1], litBars(home));
		}
	}

	@Test
	public void theSignalListenerStopsOnPauseAndComesBackOnResume() {
		ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
		signal(12);
		controller.pause();
		// While paused the listener is off, so the drop to ASU 3 must leave five bars.
		signal(3);
		assertEquals(5, litBars(controller.get()));
		controller.resume();
		// The signal is set again after resume so the re-registered listener receives it; ASU 3
		// gives 2 bars.
		signal(3);
		assertEquals(2, litBars(controller.get()));
	}

	@Test
	public void twelveHourClocksShowTwelveAtNoon() {
		// A time zone in which it is now 12:30.
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Milliseconds since UTC midnight. For example, 09:10 UTC gives 550 * 60000 = 33,000,000.
		long sinceMidnight = (utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE)) * 60000L;
		// Noon thirty is 45,000,000 ms, so 09:10 UTC gives an offset of 12,000,000 (+3:20), and
		// 20:00 UTC gives -27,000,000 (-7:30).
		long offset = 12 * 3600000L + 30 * 60000L - sinceMidnight;
		TimeZone.setDefault(new SimpleTimeZone((int) offset, "Noon"));
		prefs().edit().putString(key(R.string.preferences_time_format_key), "12").commit();

		// Home shows the period inline, while the lock screen splits it into clock_big and period.
		// In 12-hour format, noon must read 12.
		assertEquals("12:30 PM", text(home(), R.id.clock));
		// Kept in the field so restore() tears it down after the test.
		lock = Robolectric.buildActivity(IphoneLockscreenActivity.class).setup();
		assertEquals("12:30", text(lock.get(), R.id.clock_big));
		assertEquals("PM", text(lock.get(), R.id.period));
	}
}
