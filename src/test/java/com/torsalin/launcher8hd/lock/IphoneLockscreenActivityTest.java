/*
 * Drives IphoneLockscreenActivity through touch events on its outer wrapper and through its
 * buttons: unlock swipes, the PIN pad, the camera drag, the control centre and its toggles, plus
 * clock, wallpaper and status bar setup. Each start() records its controller, so destroy() can
 * tear down every screen a test opened, and caches the screen size from private fields; the drag
 * helpers use that size to turn fractions into pixels. Animated settles are awaited with waitFor
 * on layout margins, since margins are what the screen moves. The media player shadow gives every
 * source a 200 ms duration, so sounds can be prepared and played.
 */
package com.torsalin.launcher8hd.lock;

import static com.torsalin.launcher8hd.TestSupport.context;
import static com.torsalin.launcher8hd.TestSupport.findText;
import static com.torsalin.launcher8hd.TestSupport.installApp;
import static com.torsalin.launcher8hd.TestSupport.key;
import static com.torsalin.launcher8hd.TestSupport.prefs;
import static com.torsalin.launcher8hd.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galvolin.MyCustomLayout;
import com.torsalin.launcher8hd.R;
import com.torsalin.launcher8hd.TestSupport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IphoneLockscreenActivityTest {
	/**
	 * Every controller a test started, in start order, so each screen can be destroyed after the
	 * test.
	 */
	private final List<ActivityController<IphoneLockscreenActivity>> started = new ArrayList<ActivityController<IphoneLockscreenActivity>>();
	private IphoneLockscreenActivity lock;
	/**
	 * Screen size in pixels, read from the activity's private fields at each start.
	 */
	private int width, height;

	@Before
	public void playAnySound() {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// A 200 ms duration and no preparation delay for every data source, so any sound
				// the screen loads can be prepared and started.
				return new ShadowMediaPlayer.MediaInfo(200, 0);
			}
		});
	}

	@After
	public void destroy() {
		// Ends the slide-text thread of each lock screen.
		for (ActivityController<IphoneLockscreenActivity> controller : started) {
			controller.pause().stop().destroy();
		}
	}

	private IphoneLockscreenActivity start() {
		ActivityController<IphoneLockscreenActivity> controller = Robolectric.buildActivity(IphoneLockscreenActivity.class).setup();
		started.add(controller);
		lock = controller.get();
		width = ReflectionHelpers.getField(lock, "screenWidth");
		height = ReflectionHelpers.getField(lock, "screenHeight");
		return lock;
	}

	private static void touch(View view, int action, float x, float y) {
		// Down time and event time are 0 and there is no meta state; the coordinates are relative
		// to the view the event is dispatched to.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private void swipe(float fraction) {
		View outer = lock.findViewById(R.id.outer_wrapper);
		// Every swipe starts at the left edge, so the distance moved is width times the fraction:
		// on a 480 px wide screen, 0.7 moves 336 px.
		touch(outer, MotionEvent.ACTION_DOWN, 0, 200);
		touch(outer, MotionEvent.ACTION_MOVE, width * fraction, 200);
		touch(outer, MotionEvent.ACTION_UP, width * fraction, 200);
	}

	/** Drags the camera button from the bottom to leave the given distance from the bottom edge. */
	private void dragCamera(int distance) {
		View camera = lock.findViewById(R.id.camera_btn);
		// The press on the button starts the drag; the moves and the release then go to the outer
		// wrapper.
		touch(camera, MotionEvent.ACTION_DOWN, 0, 0);
		// Puts the button's centre the given distance above the bottom edge: with a height of 800,
		// a distance of 400 and a 100 px button, y is 800 - 400 - 50 = 350.
		float y = height - distance - camera.getHeight() / 2;
		touch(lock.findViewById(R.id.outer_wrapper), MotionEvent.ACTION_MOVE, 100, y);
		touch(lock.findViewById(R.id.outer_wrapper), MotionEvent.ACTION_UP, 100, y);
	}

	/** Drags the control centre up until the given height of it shows. */
	private void dragControlCentre(int shown) {
		View button = lock.findViewById(R.id.control_center_btn);
		touch(button, MotionEvent.ACTION_DOWN, 0, 0);
		// y = height - shown + half the button: with a height of 800, 300 shown and a 40 px
		// button, y = 520.
		float y = height - shown + button.getHeight() / 2;
		touch(lock.findViewById(R.id.outer_wrapper), MotionEvent.ACTION_MOVE, 100, y);
		touch(lock.findViewById(R.id.outer_wrapper), MotionEvent.ACTION_UP, 100, y);
	}

	private int margin(int id, boolean left) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) lock.findViewById(id).getLayoutParams();
		// leftMargin gives the horizontal position and topMargin the vertical one.
		return left ? params.leftMargin : params.topMargin;
	}

	private void waitForMargin(final int id, final boolean left, final int value) throws InterruptedException {
		waitFor(new TestSupport.Condition() {
			@Override
			public boolean holds() {
				// Margins are re-read each round, because animations update them on the main
				// looper during waitFor.
				return margin(id, left) == value;
			}
		});
		// Asserts after the wait, because waitFor gives up without failing when time runs out.
		assertEquals(value, margin(id, left));
	}

	private void waitForClosedPanel() throws InterruptedException {
		final View panel = lock.findViewById(R.id.control_center_container);
		waitFor(new TestSupport.Condition() {
			@Override
			public boolean holds() {
				return panel.getVisibility() == View.GONE;
			}
		});
		assertEquals(View.GONE, panel.getVisibility());
		// A closed panel has a top margin equal to the screen height, just below the bottom edge.
		assertEquals(height, margin(R.id.control_center_container, false));
	}

	private int wallpaperWidth() {
		// The wallpaper is inner_wrapper's background bitmap; its width tells which image was
		// loaded.
		return ((BitmapDrawable) lock.findViewById(R.id.inner_wrapper).getBackground()).getBitmap().getWidth();
	}

	private void tapPin(String digits) {
		for (char c : digits.toCharArray()) {
			// Pad buttons are found by their digit text inside pin_btn_container.
			findText(lock.findViewById(R.id.pin_btn_container), String.valueOf(c)).performClick();
		}
	}

	@Test
	public void showsClockDateSlideTextWallpaperAndStatusBar() throws Exception {
		start();
		// By default the big clock shows 24-hour HH:mm and the period view is hidden.
		assertTrue(((TextView) lock.findViewById(R.id.clock_big)).getText().toString().matches("\\d\\d:\\d\\d"));
		assertEquals(View.GONE, lock.findViewById(R.id.period).getVisibility());
		assertEquals(DateFormat.format("EEEE, MMMM d", new Date()).toString(), ((TextView) lock.findViewById(R.id.date)).getText().toString());
		assertEquals(View.VISIBLE, lock.findViewById(R.id.status_bar_ct).getVisibility());
		// The default lock wallpaper is the config's blue.png, 360 px wide.
		assertEquals(360, wallpaperWidth());
		// The slide text image is set by background work, so the test polls until the image has a
		// drawable.
		final ImageView slideText = (ImageView) lock.findViewById(R.id.slide_text);
		waitFor(new TestSupport.Condition() {
			@Override
			public boolean holds() {
				return slideText.getDrawable() != null;
			}
		});
		assertNotNull(slideText.getDrawable());

		// 12-hour time with AM/PM, no status bar, and a picked image file scaled to the screen.
		File picked = File.createTempFile("picked", ".png");
		// Copies the green asset to a temporary file, so a real file path can be stored as the
		// custom lock wallpaper.
		Files.copy(new File("src/main/assets/wallpapers/green.png").toPath(), picked.toPath(), StandardCopyOption.REPLACE_EXISTING);
		prefs().edit().putString(key(R.string.preferences_time_format_key), "12")
				.putBoolean(key(R.string.preferences_lock_status_bar_disabled_key), true)
				.putString(key(R.string.preferences_lock_wallpaper_key), "custom")
				.putString(key(R.string.preferences_lock_wallpaper_custom_key), picked.getPath()).commit();
		start();
		// In 12-hour time the hour may have a single digit.
		assertTrue(((TextView) lock.findViewById(R.id.clock_big)).getText().toString().matches("\\d\\d?:\\d\\d"));
		assertTrue(((TextView) lock.findViewById(R.id.period)).getText().toString().matches("AM|PM"));
		assertEquals(View.GONE, lock.findViewById(R.id.status_bar_ct).getVisibility());
		assertEquals(width, wallpaperWidth());
	}

	@Test
	public void aMissingWallpaperAssetFallsBackToMainBg() {
		// A name with no asset behind it falls back to main_bg, 32 px wide.
		prefs().edit().putString(key(R.string.preferences_lock_wallpaper_key), "gone.png").commit();
		start();
		assertEquals(32, wallpaperWidth());
	}

	@Test
	public void aLongSwipeUnlocksAndAShortOneSlidesBack() throws Exception {
		// Vibration and sound are turned on so the unlock's feedback can be checked.
		prefs().edit().putBoolean(key(R.string.preferences_vibrate_key), true)
				.putBoolean(key(R.string.preferences_sound_key), true).commit();
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Records each MediaPlayer the screen creates, so they can be counted and their state
		// read.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
			}
		});
		start();
		View outer = lock.findViewById(R.id.outer_wrapper);
		touch(outer, MotionEvent.ACTION_DOWN, 0, 200);
		touch(outer, MotionEvent.ACTION_MOVE, width * 0.3f, 200);
		// The background darkens with the distance.
		assertEquals(0.3f, (Float) ReflectionHelpers.getField(lock.findViewById(R.id.inner_wrapper), "ratio"), 0.01f);
		// The lock layer's left margin follows the finger in whole pixels.
		assertEquals((int) (width * 0.3f), margin(R.id.lockscreen, true));
		// Releasing at 30% is below the 60% threshold, so the layer animates back to margin 0 and
		// the screen stays.
		touch(outer, MotionEvent.ACTION_UP, width * 0.3f, 200);
		waitForMargin(R.id.lockscreen, true, 0);
		assertFalse(lock.isFinishing());

		// 70% passes the threshold: the activity finishes, vibrates for 50 ms and plays exactly
		// one sound.
		swipe(0.7f);
		assertTrue(lock.isFinishing());
		Vibrator vibrator = (Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(50, shadowOf(vibrator).getMilliseconds());
		assertEquals(1, players.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
	}

	@Test
	public void theDarkOverlayCoversTheWrapperAfterANewBackground() {
		start();
		MyCustomLayout inner = (MyCustomLayout) lock.findViewById(R.id.inner_wrapper);
		// Draws once, swaps the background and draws again; after the second draw the overlay
		// field must cover the wrapper's full bounds.
		Canvas canvas = new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
		inner.draw(canvas);
		inner.setBackgroundDrawable(new ColorDrawable(Color.BLUE));
		inner.draw(canvas);
		Drawable overlay = ReflectionHelpers.getField(inner, "backgroundDrawable");
		assertEquals(new Rect(0, 0, inner.getWidth(), inner.getHeight()), overlay.getBounds());
	}

	@Test
	public void withAPinTheSwipeShowsThePadThatChecksFourDigits() throws Exception {
		// With a stored PIN of 1234, a long swipe moves to the PIN pad instead of unlocking.
		prefs().edit().putBoolean(key(R.string.preferences_lock_pin_enabled_key), true)
				.putString(key(R.string.preferences_lock_pin_value_key), "1234").commit();
		start();
		swipe(0.7f);
		assertFalse(lock.isFinishing());
		// The lock layer slides fully off to the right, to a left margin equal to the width,
		// revealing the pad.
		waitForMargin(R.id.lockscreen, true, width);
		assertEquals(View.VISIBLE, lock.findViewById(R.id.pin_container).getVisibility());

		tapPin("12");
		// After two digits the second step indicator is lit; getCreatedFromResId names the
		// resource a drawable was made from.
		assertEquals(R.drawable.pin_step_on, shadowOf(((ImageView) lock.findViewById(R.id.pin_step_2)).getDrawable()).getCreatedFromResId());
		// The fourth digit completes a wrong PIN: a toast, the indicators back to off, and no
		// unlock.
		tapPin("35");
		assertEquals("Wrong pin!", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.pin_step_off, shadowOf(((ImageView) lock.findViewById(R.id.pin_step_1)).getDrawable()).getCreatedFromResId());
		assertFalse(lock.isFinishing());

		// Cancel, like Back, puts the lock layer back.
		lock.findViewById(R.id.cancel_btn).performClick();
		waitForMargin(R.id.lockscreen, true, 0);
		swipe(0.7f);
		waitForMargin(R.id.lockscreen, true, width);
		// Four correct digits unlock at once.
		tapPin("1234");
		assertTrue(lock.isFinishing());
	}

	@Test
	public void aStoredPinOfAnotherLengthNeverMatches() {
		prefs().edit().putBoolean(key(R.string.preferences_lock_pin_enabled_key), true)
				.putString(key(R.string.preferences_lock_pin_value_key), "12345").commit();
		start();
		swipe(0.7f);
		// Four entered digits never equal a five-digit stored PIN. The entry is judged and cleared
		// at the fourth digit, so the fifth tap starts a new entry instead of completing a match.
		tapPin("1234");
		assertEquals("Wrong pin!", ShadowToast.getTextOfLatestToast());
		tapPin("5");
		assertFalse(lock.isFinishing());
	}

	@Test
	public void draggingTheCameraUpFarEnoughStartsImageCapture() throws Exception {
		start();
		// Half the height is short of the threshold, so the wrapper springs back to a top margin
		// of 0 and nothing starts.
		dragCamera(height / 2);
		waitForMargin(R.id.inner_wrapper, false, 0);
		assertEquals(null, shadowOf(lock).getNextStartedActivity());

		// Three quarters passes the threshold and starts IMAGE_CAPTURE for a result.
		dragCamera(height * 3 / 4);
		assertEquals("android.media.action.IMAGE_CAPTURE", shadowOf(lock).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void thresholdsAreSixtySixtyFiveAndSeventyPercent() throws Exception {
		start();
		// Each pair tests a threshold just below and at or past its edge: 59% of the width against
		// 60% for unlocking, 65% of the height for the camera, which needs strictly more, and 70%
		// of the panel for the control centre, which also needs strictly more.
		swipe(0.59f);
		assertFalse(lock.isFinishing());
		dragCamera((int) (height * 0.65));
		assertEquals(null, shadowOf(lock).getNextStartedActivity());
		// One pixel past 65% of the height starts the camera, where exactly 65% did not.
		dragCamera((int) (height * 0.65) + 1);
		assertNotNull(shadowOf(lock).getNextStartedActivityForResult());

		int panel = (int) lock.getResources().getDimension(R.dimen.control_center_height);
		// Showing exactly 70% of the panel leaves it closed; one more pixel opens it.
		dragControlCentre((int) (panel * 0.7));
		assertFalse((Boolean) ReflectionHelpers.getField(lock, "controlCenterOpen"));
		dragControlCentre((int) (panel * 0.7) + 1);
		assertTrue((Boolean) ReflectionHelpers.getField(lock, "controlCenterOpen"));

		start();
		// On a fresh screen, exactly 60% of the width unlocks.
		swipe(0.6f);
		assertTrue(lock.isFinishing());
	}

	@Test
	public void controlCentreOpensByDragAndClosesByTouchOutsideOrBack() throws Exception {
		start();
		int panel = (int) lock.getResources().getDimension(R.dimen.control_center_height);
		dragControlCentre(panel);
		// Fully open, the panel's top margin is the height minus the panel height.
		waitForMargin(R.id.control_center_container, false, height - panel);
		assertEquals(View.VISIBLE, lock.findViewById(R.id.control_center_container).getVisibility());

		// A touch near the top, outside the panel, closes it.
		touch(lock.findViewById(R.id.outer_wrapper), MotionEvent.ACTION_DOWN, 100, 10);
		waitForClosedPanel();
		assertEquals(View.VISIBLE, lock.findViewById(R.id.control_center_btn).getVisibility());

		dragControlCentre(panel);
		waitForMargin(R.id.control_center_container, false, height - panel);
		// Back also closes an open panel.
		lock.onBackPressed();
		waitForClosedPanel();
	}

	@Test
	public void controlCentreButtonsSwitchTheDeviceAndOpenApps() {
		// Brightness mode is set to manual first; the slider then writes SCREEN_BRIGHTNESS.
		Settings.System.putInt(context().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		// Declares a camera flash so the torch button can work.
		shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		installApp("com.example.calculator", "Calculator", false);
		start();

		View air = lock.findViewById(R.id.air_btn);
		air.performClick();
		assertTrue(air.isSelected());
		// Airplane mode is announced by a broadcast whose state extra is true.
		Intent airplane = shadowOf(lock.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_AIRPLANE_MODE_CHANGED, airplane.getAction());
		assertTrue(airplane.getBooleanExtra("state", false));

		WifiManager wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi and Bluetooth are compared with their earlier state, so the checks hold whichever
		// way they start.
		boolean wifiWasOn = wifi.isWifiEnabled();
		lock.findViewById(R.id.wifi_btn).performClick();
		assertEquals(!wifiWasOn, wifi.isWifiEnabled());

		boolean btWasOn = BluetoothAdapter.getDefaultAdapter().isEnabled();
		lock.findViewById(R.id.bt_btn).performClick();
		assertEquals(!btWasOn, BluetoothAdapter.getDefaultAdapter().isEnabled());

		lock.findViewById(R.id.silent_btn).performClick();
		assertEquals(AudioManager.RINGER_MODE_SILENT, ((AudioManager) context().getSystemService(Context.AUDIO_SERVICE)).getRingerMode());

		((SeekBar) lock.findViewById(R.id.brightness_slider)).setProgress(50);
		// Progress 50 stores a brightness of 127, about half of 255.
		assertEquals(127, Settings.System.getInt(context().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));

		View flash = lock.findViewById(R.id.flash_btn);
		flash.performClick();
		assertTrue(flash.isSelected());
		flash.performClick();
		assertFalse(flash.isSelected());

		lock.findViewById(R.id.calc_btn).performClick();
		// The calculator button launches the installed calculator package.
		assertEquals("com.example.calculator", shadowOf(lock).getNextStartedActivity().getComponent().getPackageName());
		// No camera or clock app is installed.
		lock.findViewById(R.id.camera_btn2).performClick();
		// With no camera app installed, the camera button starts IMAGE_CAPTURE for a result.
		assertEquals("android.media.action.IMAGE_CAPTURE", shadowOf(lock).getNextStartedActivityForResult().intent.getAction());
		lock.findViewById(R.id.stopwatch_btn).performClick();
		assertEquals("No clock app found.", ShadowToast.getTextOfLatestToast());
		// A torch left on goes off with the lock screen.
		flash.performClick();
		// The torch's Camera is kept in a private field; destroying the screen must release it.
		Camera torch = ReflectionHelpers.getField(lock, "camera");
		// Removing the controller from the list keeps destroy() from tearing this screen down a
		// second time.
		started.remove(0).pause().stop().destroy();
		assertTrue(shadowOf(torch).isReleased());
	}
}
