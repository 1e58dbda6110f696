/*
 * Builds the launcher and lock-screen settings screen, backed by the shared preferences file
 * "gogonea". onCreate takes the asset config from the application and fills both wallpaper lists
 * from its "wallpapers" JSON object plus two fixed entries. It also wires click handlers for PIN
 * change, sharing, rating, feedback and more apps. Every preference change runs
 * onSharedPreferenceChanged, which starts or stops the lock service, toggles the keyguard and
 * keeps the PIN state consistent. A custom lock wallpaper is picked through an image chooser, and
 * onActivityResult stores the chosen image's file path.
 */
package com.torsalin.launcher8hd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.config.AssetConfig;
import com.flurry.android.FlurryAgent;
import com.torsalin.launcher8hd.lock.MainService;
import com.startapp.android.publish.StartAppAd;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private AssetConfig config;
	private MyApplication app;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (MyApplication) getApplication();
		config = app.getConfig();
		// This name must match the one passed to getSharedPreferences below and in the listeners,
		// or the preference widgets and this code would read different files.
		getPreferenceManager().setSharedPreferencesName("gogonea");
		addPreferencesFromResource(R.xml.preferences);

		SharedPreferences sp = getSharedPreferences("gogonea", MODE_PRIVATE);
		sp.registerOnSharedPreferenceChangeListener(this);
		// Called once by hand with a null key so the service, keyguard and PIN state match the
		// stored values before any change happens; the null key skips only the wallpaper check at
		// the end.
		onSharedPreferenceChanged(sp, null);

		findPreference(getString(R.string.preferences_lock_pin_change_key)).setOnPreferenceClickListener(pinChangeListener);

		// add common wallpapers categories
		JSONObject categories = config.getJson("wallpapers", new JSONObject());
		// Two slots follow the config categories: index length() holds the custom entry and
		// length()+1 the transparent entry. With three categories the arrays have five entries,
		// custom at 3 and transparent at 4.
		String[] catNames = new String[categories.length() + 2];
		String[] catIds = new String[categories.length() + 2];

		Iterator<String> iterator = categories.keys();
		int index = 0;
		while (iterator.hasNext()) {
			String key = iterator.next();
			try {
				// If getString throws, the name becomes "nill" and that id slot stays null, but
				// index still advances so later categories keep their positions.
				catNames[index] = categories.getString(key);
				catIds[index] = key;
			} catch (JSONException e) {
				catNames[index] = "nill";
				Log.e("CategoryAdapter", "category " + index + " missing/invalid.");
			}
			index++;
		}
		catNames[categories.length()] = getString(R.string.custom_wallpaper);
		catIds[categories.length()] = "custom";

		catNames[categories.length() + 1] = "Transparent wallpaper";
		catIds[categories.length() + 1] = "transparent";

		ListPreference homeWallpaperList = (ListPreference) findPreference(getString(R.string.preferences_launch_wallpaper_key));
		homeWallpaperList.setEntries(catNames);
		homeWallpaperList.setEntryValues(catIds);
		// For the home wallpaper, choosing custom opens the system set-wallpaper chooser and still
		// returns true, so "custom" is saved at once.
		homeWallpaperList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (((String) newValue).equals("custom")) {
					Intent intent = new Intent(Intent.ACTION_SET_WALLPAPER);
					startActivity(Intent.createChooser(intent, "pick wall"));
				}
				return true;
			}
		});

		ListPreference lockWallpaperList = (ListPreference) findPreference(getString(R.string.preferences_lock_wallpaper_key));
		lockWallpaperList.setEntries(catNames);
		lockWallpaperList.setEntryValues(catIds);
		lockWallpaperList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean rv = true;
				// For the lock wallpaper, custom returns false so the value is not saved yet.
				// onActivityResult stores it only after an image comes back, so cancelling the
				// chooser keeps the previous choice.
				if (((String) newValue).equals("custom")) {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					// Request code 1 is the one onActivityResult handles.
					startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
					rv = false;
				}
				return rv;
			}
		});

		findPreference(getString(R.string.preferences_share_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				final Dialog dialog = new Dialog(SettingsActivity.this);
				dialog.setTitle(R.string.shareapp);
				dialog.setContentView(R.layout.share);
				dialog.findViewById(R.id.btn_twitter).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// The store link and the app title are each URI-encoded so their own ? and
						// & characters do not split the share URL's query.
						intent.setData(Uri.parse(getString(R.string.share_twitter_url) + "?url="
								+ Uri.encode(getString(R.string.playstore_url) + "?id=" + getApplicationContext().getPackageName()) + "&text="
								+ Uri.encode(config.getString("title", "app title"))));
						startActivity(intent);
					}
				});
				dialog.findViewById(R.id.btn_facebook).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(getString(R.string.share_facebook_url) + "?u="
								+ Uri.encode(getString(R.string.playstore_url) + "?id=" + getApplicationContext().getPackageName()) + "&t="
								+ Uri.encode(config.getString("title", "default title"))));
						startActivity(intent);
					}
				});

				dialog.findViewById(R.id.btn_email).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("mailto:" + "?subject=" + Uri.encode(config.getString("title", "app title")) + "&body="
								+ Uri.encode(getString(R.string.playstore_url)) + "?id=" + getApplicationContext().getPackageName()));
						startActivity(intent);
					}
				});
				dialog.show();
				// Returning false reports the click as not consumed, after the dialog is already
				// shown.
				return false;
			}
		});

		findPreference(getString(R.string.preferences_rate_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				String appId = getApplicationContext().getPackageName();
				try {
					// The market: scheme needs an installed store app. Without one,
					// ActivityNotFoundException falls back to the web store URL with the same id.
					intent.setData(Uri.parse("market://details?id=" + appId));
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					intent.setData(Uri.parse(getString(R.string.playstore_url) + "?id=" + appId));
					startActivity(intent);
				}
				return false;
			}
		});

		findPreference(getString(R.string.preferences_feedback_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("mailto:" + Uri.encode(config.getString("support_email", "support@example.com")) + "?subject="
						+ Uri.encode("Feedback " + config.getString("title", "app title"))));
				startActivity(intent);
				return false;
			}
		});

		findPreference(getString(R.string.preferences_more_apps_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// Any failure here, including no app able to open the URI, is caught so the
					// settings screen stays open.
					intent.setData(Uri.parse(config.getString("more_apps_uri", "market://")));
					startActivity(intent);
				} catch (Exception ex) {
				}
				return false;
			}
		});
		StartAppAd.showSlider(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The Flurry session runs from onStart to onStop, so each visible period of this screen
		// counts as one session.
		FlurryAgent.onStartSession(this, config.getString("flurry_key", "YOUR_FLURRY_API_KEY"));
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Kept as a field so the OK handler and onSharedPreferenceChanged can show the prompt again.
	 * Both pass a null preference, which the body never reads.
	 */
	Preference.OnPreferenceClickListener pinChangeListener = new Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			try {
				LayoutInflater li = getLayoutInflater();
				View promptsView = li.inflate(R.layout.prompt, null);
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
				alertDialogBuilder.setView(promptsView);

				TextView text = (TextView) promptsView.findViewById(R.id.textView1);
				text.setText(R.string.enterpin);

				final EditText pinField = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);

				// With cancelling disabled, the dialog closes only through OK or Cancel, and each
				// of those paths updates the PIN state.
				alertDialogBuilder.setCancelable(false).setPositiveButton(R.string.buttonok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						String newPin = pinField.getText().toString();
						// The regex alone forces exactly four digits: "0427" passes, while "427"
						// or "12a4" fail. An invalid entry shows a toast and reopens this dialog,
						// so the user is asked again until the input is valid or Cancel is
						// pressed.
						if (newPin.length() == 4 && newPin.matches("([0-9]{4})")) {
							Toast.makeText(SettingsActivity.this, R.string.pinchanged, Toast.LENGTH_SHORT).show();
							SharedPreferences prefs = getSharedPreferences("gogonea", MODE_PRIVATE);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString(getString(R.string.preferences_lock_pin_value_key), newPin);
							// The commit also fires onSharedPreferenceChanged, which now finds a
							// stored PIN and does not reopen the prompt.
							editor.commit();
						} else {
							Toast.makeText(SettingsActivity.this, R.string.pininvalid, Toast.LENGTH_SHORT).show();
							pinChangeListener.onPreferenceClick(null);
						}
					}
				}).setNegativeButton(R.string.buttoncancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						SharedPreferences prefs = getSharedPreferences("gogonea", MODE_PRIVATE);
						String currentPin = prefs.getString(getString(R.string.preferences_lock_pin_value_key), null);
						// Cancelling with no stored PIN unticks the PIN-enabled box. That change
						// re-enters onSharedPreferenceChanged, which disables the change entry.
						if (currentPin == null) {
							((CheckBoxPreference) findPreference(getString(R.string.preferences_lock_pin_enabled_key))).setChecked(false);
						}
						dialog.cancel();
					}
				});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
				return true;
			} catch (Exception ex) {
			}
			return false;
		}
	};

	@Override
	protected final void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// Only a successful result for request 1 is handled; any other result leaves the lock
		// wallpaper value unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 1:
					Uri selectedImage = intent.getData();
					ListPreference lockWallpaperList = (ListPreference) findPreference(getString(R.string.preferences_lock_wallpaper_key));
					// setValue stores "custom" without calling the change listener, so the chooser
					// does not open again.
					lockWallpaperList.setValue("custom");

					SharedPreferences prefs = getSharedPreferences("gogonea", MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					// The stored path is null when getRealPathFromUri cannot resolve the URI.
					editor.putString(getString(R.string.preferences_lock_wallpaper_custom_key), getRealPathFromUri(selectedImage));
					editor.commit();

					break;
			}
		}
	}

	public String getRealPathFromUri(Uri contentUri) {
		// A provider with no cursor, no DATA column or no row gives null.
		Cursor cursor = managedQuery(contentUri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor == null) return null;
		int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		if (column_index < 0 || !cursor.moveToFirst()) return null;
		return cursor.getString(column_index);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Intent serviceIntent = new Intent(this, MainService.class);
		// Any key change rechecks the lock switch. When it is on, the system keyguard is disabled
		// and MainService started; when off, the keyguard is re-enabled and the service stopped.
		// These calls repeat even when an unrelated key changed.
		if (sharedPreferences.getBoolean(getString(R.string.preferences_lock_enabled_key), false)) {
			((MyApplication) getApplication()).getKeyguardLock().disableKeyguard();
			startService(serviceIntent);
		} else {
			((MyApplication) getApplication()).getKeyguardLock().reenableKeyguard();
			stopService(serviceIntent);
		}

		// PIN enabled with no stored PIN opens the prompt, for example right after the box is
		// ticked.
		if (sharedPreferences.getBoolean(getString(R.string.preferences_lock_pin_enabled_key), false)) {
			findPreference(getString(R.string.preferences_lock_pin_change_key)).setEnabled(true);
			String currentPin = sharedPreferences.getString(getString(R.string.preferences_lock_pin_value_key), null);
			if (currentPin == null) {
				pinChangeListener.onPreferenceClick(null);
			}
		} else {
			findPreference(getString(R.string.preferences_lock_pin_change_key)).setEnabled(false);
			// reset pin
			SharedPreferences.Editor e = sharedPreferences.edit();
			// Removing the PIN means enabling it again later finds no value and opens the prompt
			// through the branch above.
			e.remove(getString(R.string.preferences_lock_pin_value_key));
			e.commit();
		}

		if ((key != null) && key.equals(getString(R.string.preferences_lock_wallpaper_key))) {
			if (sharedPreferences.getString(getString(R.string.preferences_lock_wallpaper_key), "").equals("custom")) {
			}

		}

	}
}
