/*
 * Drives SettingsActivity under Robolectric through preference clicks and value changes, then
 * checks the effects in the shared preferences, in started activities and services, and in dialogs
 * and toasts. Each test builds a fresh activity with start(); the helpers pref, click and nextData
 * read it through the settings field, so start must run first. Changes that post work are followed
 * by idle(), so the main looper runs that work before anything is asserted. The PIN tests answer
 * AlertDialogs through answerPin, and the wallpaper test registers a small media provider to feed
 * a picked image's path back through an activity result.
 */
package com.torsalin.launcher8hd;

import static com.torsalin.launcher8hd.TestSupport.context;
import static com.torsalin.launcher8hd.TestSupport.idle;
import static com.torsalin.launcher8hd.TestSupport.key;
import static com.torsalin.launcher8hd.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.torsalin.launcher8hd.launcher.Home;
import com.torsalin.launcher8hd.lock.MainService;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	/**
	 * Set by start(), and read by every helper below, so each test calls start() before using
	 * them.
	 */
	private SettingsActivity settings;

	private SettingsActivity start() {
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		return settings;
	}

	/**
	 * Preferences are found by their key strings, which TestSupport.key reads from the string
	 * resources.
	 */
	private Preference pref(int keyId) {
		return settings.findPreference(key(keyId));
	}

	/**
	 * performClick takes the root preference screen of the activity as the screen that holds the
	 * preference.
	 */
	private void click(int keyId) {
		pref(keyId).performClick(settings.getPreferenceScreen());
	}

	/**
	 * Pops the next intent Robolectric recorded as started and returns its data URI; if nothing
	 * was started, getNextStartedActivity gives null and this throws NullPointerException.
	 */
	private Uri nextData() {
		return shadowOf(settings).getNextStartedActivity().getData();
	}

	/** Types into the latest PIN prompt and presses the given button. */
	private AlertDialog answerPin(String pin, int button) {
		// Takes the most recent dialog, so a prompt reopened after a failed answer is the one that
		// gets answered.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText(pin);
		// The button's handler runs on the click; idle() then runs anything posted to the main
		// looper, such as a reopened prompt.
		dialog.getButton(button).performClick();
		idle();
		return dialog;
	}

	private static boolean keyguardEnabled() {
		MyApplication app = (MyApplication) context();
		// Shadow.extract gives Robolectric's shadow of the application's KeyguardLock, which
		// records whether disableKeyguard or reenableKeyguard was called last.
		ShadowKeyguardManager.ShadowKeyguardLock lock = Shadow.extract(app.getKeyguardLock());
		return lock.isEnabled();
	}

	@Test
	public void lockSwitchAndSettingsReachTheScreens() {
		start();
		// The lock is on by default: the keyguard is off and the service runs.
		assertFalse(keyguardEnabled());
		// getNextStartedService pops the intent of the service the activity started during setup.
		assertEquals(MainService.class.getName(), shadowOf(settings).getNextStartedService().getComponent().getClassName());

		((CheckBoxPreference) pref(R.string.preferences_lock_enabled_key)).setChecked(false);
		// The checkbox's change listener runs inside setChecked; idle() runs anything it posted
		// before the keyguard state is read.
		idle();
		assertTrue(keyguardEnabled());
		// Turning the lock off re-enables the keyguard and stops the same service.
		assertEquals(MainService.class.getName(), shadowOf(settings).getNextStoppedService().getComponent().getClassName());

		((ListPreference) pref(R.string.preferences_time_format_key)).setValue("12");
		((CheckBoxPreference) pref(R.string.preferences_launch_status_bar_enabled_key)).setChecked(false);
		// setValue persists to the same preferences file that prefs() opens, so the value can be
		// read back without idling.
		assertEquals("12", prefs().getString(key(R.string.preferences_time_format_key), null));
		// Fresh activities read the stored settings on setup: the status bar flag hides Home's
		// status bar, and the "12" time format shows the lock screen's period view.
		Activity home = Robolectric.buildActivity(Home.class).setup().get();
		assertEquals(View.GONE, home.findViewById(R.id.status_bar_ct).getVisibility());
		Activity lock = Robolectric.buildActivity(com.torsalin.launcher8hd.lock.IphoneLockscreenActivity.class).setup().get();
		assertEquals(View.VISIBLE, lock.findViewById(R.id.period).getVisibility());
		ReflectionHelpers.setField(lock, "resumeState", -1);
	}

	@Test
	public void pinOnAsksForAPinAndChangePinStoresFourDigits() {
		start();
		// Change PIN stays disabled until the PIN checkbox is on.
		assertFalse(pref(R.string.preferences_lock_pin_change_key).isEnabled());
		((CheckBoxPreference) pref(R.string.preferences_lock_pin_enabled_key)).setChecked(true);
		idle();
		assertTrue(pref(R.string.preferences_lock_pin_change_key).isEnabled());
		// A PIN containing a letter is refused with the pininvalid toast, and the prompt comes
		// back as a new dialog, which is why assertNotSame compares the two dialog objects.
		AlertDialog first = answerPin("12a4", DialogInterface.BUTTON_POSITIVE);
		assertEquals(context().getString(R.string.pininvalid), ShadowToast.getTextOfLatestToast());
		assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());

		// The reopened prompt accepts four digits and stores them under the PIN value key.
		answerPin("4321", DialogInterface.BUTTON_POSITIVE);
		assertEquals("PIN changed", ShadowToast.getTextOfLatestToast());
		assertEquals("4321", prefs().getString(key(R.string.preferences_lock_pin_value_key), null));

		// "Change PIN" asks again; Cancel keeps the PIN that is stored.
		click(R.string.preferences_lock_pin_change_key);
		// Cancelling the Change PIN prompt, even with an empty field, leaves the checkbox and the
		// stored "4321" as they were.
		answerPin("", DialogInterface.BUTTON_NEGATIVE);
		assertTrue(((CheckBoxPreference) pref(R.string.preferences_lock_pin_enabled_key)).isChecked());
		assertEquals("4321", prefs().getString(key(R.string.preferences_lock_pin_value_key), null));
	}

	@Test
	public void thePinPromptRefusesAnythingButFourDigitsAndCancelTurnsPinOff() {
		start();
		((CheckBoxPreference) pref(R.string.preferences_lock_pin_enabled_key)).setChecked(true);
		idle();
		// The inputs are empty, too short, too long, and a space among digits; each one reopens
		// the prompt, so every round answers a new dialog and no PIN is ever stored.
		for (String wrong : new String[] {"", "123", "12345", "12 4"}) {
			answerPin(wrong, DialogInterface.BUTTON_POSITIVE);
			// The wrong input is used as the assertion message, so a failure names the input that
			// got through.
			assertEquals(wrong, context().getString(R.string.pininvalid), ShadowToast.getTextOfLatestToast());
			assertNull(prefs().getString(key(R.string.preferences_lock_pin_value_key), null));
		}
		// Cancelling the first prompt while no PIN is stored unchecks PIN lock again.
		answerPin("", DialogInterface.BUTTON_NEGATIVE);
		assertFalse(((CheckBoxPreference) pref(R.string.preferences_lock_pin_enabled_key)).isChecked());
	}

	@Test
	public void wallpaperListsOfferTheConfigsThenCustomAndTransparent() {
		start();
		ListPreference home = (ListPreference) pref(R.string.preferences_launch_wallpaper_key);
		ListPreference lock = (ListPreference) pref(R.string.preferences_lock_wallpaper_key);
		for (ListPreference list : new ListPreference[] {home, lock}) {
			// Both lists first show the config's wallpapers, with labels as entries and asset file
			// names as values, then the two fixed choices.
			assertEquals(Arrays.asList("Blue", "Green", "Custom wallpaper", "Transparent wallpaper"), Arrays.asList(list.getEntries()));
			assertEquals(Arrays.<CharSequence>asList("blue.png", "green.png", "custom", "transparent"), Arrays.asList(list.getEntryValues()));
		}

		// The listener is called directly rather than through setValue. For home, "custom" is
		// accepted (true) and opens a chooser wrapping ACTION_SET_WALLPAPER.
		assertTrue(home.getOnPreferenceChangeListener().onPreferenceChange(home, "custom"));
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_SET_WALLPAPER, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		// For the lock screen, "custom" is refused (false) for now, and a chooser wrapping
		// ACTION_GET_CONTENT is started for a result.
		assertFalse(lock.getOnPreferenceChangeListener().onPreferenceChange(lock, "custom"));
		Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		// The picked image's file path is stored; a provider with no cursor or no DATA column gives none.
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			@Override
			public boolean onCreate() {
				return true;
			}

			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				// Paths starting with /document get a cursor with no DATA column; every other URI
				// gets one row holding a file path in MediaStore's DATA column.
				if (uri.getPath().startsWith("/document")) {
					return new MatrixCursor(new String[] {"_display_name"});
				}
				MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
				cursor.addRow(new Object[] {"/sdcard/DCIM/picked.png"});
				return cursor;
			}

			@Override
			public String getType(Uri uri) {
				return null;
			}

			@Override
			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			@Override
			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			@Override
			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		});
		// Delivering RESULT_OK with a media URI to the pending request stores "custom" as the lock
		// wallpaper, together with the path read from the DATA column.
		shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertEquals("custom", prefs().getString(key(R.string.preferences_lock_wallpaper_key), null));
		assertEquals("/sdcard/DCIM/picked.png", prefs().getString(key(R.string.preferences_lock_wallpaper_custom_key), null));
		// The document URI yields a cursor without DATA, and the "nowhere" authority has no
		// registered provider, so no custom path is left stored after either result.
		for (String uri : new String[] {"content://media/document/7", "content://nowhere/7"}) {
			shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
			assertNull(prefs().getString(key(R.string.preferences_lock_wallpaper_custom_key), null));
		}
	}

	@Test
	public void shareRateFeedbackAndMoreAppsOpenTheirLinks() {
		start();
		// The store address is percent-encoded with Uri.encode, because the share links carry it
		// inside their query string.
		String store = Uri.encode("https://play.google.com/store/apps/details?id=com.torsalin.launcher8hd");
		click(R.string.preferences_share_key);
		Dialog share = ShadowDialog.getLatestDialog();
		share.findViewById(R.id.btn_twitter).performClick();
		// Each share button starts an activity whose data is that service's share URL, carrying
		// the encoded store link and the app's name as text.
		assertEquals("https://twitter.com/intent/tweet?url=" + store + "&text=Launcher", nextData().toString());
		share.findViewById(R.id.btn_facebook).performClick();
		assertEquals("https://www.facebook.com/sharer/sharer.php?u=" + store + "&t=Launcher", nextData().toString());
		share.findViewById(R.id.btn_email).performClick();
		Uri mail = nextData();
		assertEquals("mailto", mail.getScheme());
		// Only the start of the mail link is fixed; the body after it is not checked.
		assertTrue(mail.toString().startsWith("mailto:?subject=Launcher&body="));

		click(R.string.preferences_rate_key);
		// Rate opens the store app's details page through the market scheme.
		assertEquals("market://details?id=com.torsalin.launcher8hd", nextData().toString());
		click(R.string.preferences_feedback_key);
		// The address equals the support_email entry read in AssetConfigTest; the '@' and the
		// space in the subject arrive percent-encoded.
		assertEquals("mailto:support%40example.com?subject=Feedback%20Launcher", nextData().toString());
		click(R.string.preferences_more_apps_key);
		assertEquals("market://search?q=launcher", nextData().toString());
	}
}
