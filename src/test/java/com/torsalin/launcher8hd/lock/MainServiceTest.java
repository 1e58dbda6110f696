/*
 * Checks, under Robolectric, that the lock service and its triggers follow the lock-enabled
 * preference. Each test flips the preference with setLock, fires a system broadcast with send,
 * then reads the app's shadow queues of started activities or services. Each
 * getNextStartedActivity or getNextStartedService call removes the intent it returns, so a null
 * after a hit shows that nothing else was started.
 */
package com.torsalin.launcher8hd.lock;

import static com.torsalin.launcher8hd.TestSupport.context;
import static com.torsalin.launcher8hd.TestSupport.idle;
import static com.torsalin.launcher8hd.TestSupport.key;
import static com.torsalin.launcher8hd.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.torsalin.launcher8hd.R;
import com.torsalin.launcher8hd.launcher.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

	private static Application app() {
		return (Application) context();
	}

	private static void setLock(boolean on) {
		// commit() writes synchronously, so the receivers see the new value as soon as the
		// broadcast is sent.
		prefs().edit().putBoolean(key(R.string.preferences_lock_enabled_key), on).commit();
	}

	private static void send(String action) {
		app().sendBroadcast(new Intent(action));
		// idle() follows each broadcast so its receivers have handled it before the test asserts.
		idle();
	}

	@Test
	public void screenOffWithTheLockOnStartsOneLockScreen() {
		// Started twice, as Home and the settings both start it.
		Robolectric.buildService(MainService.class).create().startCommand(0, 1).startCommand(0, 2);
		setLock(false);
		send(Intent.ACTION_SCREEN_OFF);
		// With the lock off, a screen-off broadcast must start no activity.
		assertNull(shadowOf(app()).getNextStartedActivity());

		setLock(true);
		send(Intent.ACTION_SCREEN_OFF);
		Intent lock = shadowOf(app()).getNextStartedActivity();
		assertEquals(IphoneLockscreenActivity.class.getName(), lock.getComponent().getClassName());
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
		// Masking with the three flags checks that each one is set while ignoring any other flags.
		assertEquals(flags, lock.getFlags() & flags);
		// A second null shows that the two start commands still led to only one lock screen.
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void bootAndHomeStartTheServiceWhenTheLockIsOn() {
		setLock(false);
		send(Intent.ACTION_BOOT_COMPLETED);
		assertNull(shadowOf(app()).getNextStartedService());

		setLock(true);
		send(Intent.ACTION_BOOT_COMPLETED);
		assertEquals(MainService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

		// The preference is still on from above, so building Home is expected to start the service
		// again.
		Robolectric.buildActivity(Home.class).setup();
		assertEquals(MainService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
	}
}
