/*
 * Runs a full-screen lock screen that shows a wallpaper, a clock, the date and an animated slide
 * hint, and unlocks when the lock layer is dragged right past 60% of the screen width, optionally
 * followed by a four-digit PIN pad. One touch listener on the outer wrapper drives three drags
 * that exclude one another: camera (up), control center (up) and horizontal unlock. Each drag is
 * chosen on ACTION_DOWN from flags that the child listeners set. Views move only through moveView
 * and moveViewAnimated, which rewrite layout margins; animated moves run on worker threads and
 * stop when a new drag clears the shared animating flag. A slide-text thread and a ClockUpdater
 * thread poll resumeState and isFinishing to know when to stop, and a control-center panel toggles
 * radios, ringer, brightness and torch and launches other apps.
 */
package com.torsalin.launcher8hd.lock;

import android.app.Activity;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galvolin.MyCustomLayout;
import com.flurry.android.FlurryAgent;
import com.torsalin.launcher8hd.MyApplication;
import com.torsalin.launcher8hd.R;
import com.torsalin.launcher8hd.statusbar.BitmapScaler;
import com.torsalin.launcher8hd.statusbar.StatusBarController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

public class IphoneLockscreenActivity extends Activity {

	/**
	 * outerWrapper receives every drag gesture, innerWrapper carries the wallpaper and is pushed
	 * up by the camera drag, lockscreenLayer slides sideways, and pinContainer stays null unless
	 * the PIN is enabled.
	 */
	private RelativeLayout outerWrapper = null;
	private MyCustomLayout innerWrapper = null;
	private RelativeLayout scrollContainer = null;
	private RelativeLayout lockscreenLayer = null;
	private RelativeLayout pinContainer = null;
	private LinearLayout controlCenterContainer = null;

	private StatusBarController statusBar;

	/**
	 * Set on ACTION_DOWN over the camera button; it makes the outer listener treat the gesture as
	 * a vertical camera drag.
	 */
	private boolean cameraPressed = false;
	/**
	 * How far the camera drag has lifted innerWrapper, in pixels, never below 0; on release it is
	 * compared with 65% of screenHeight.
	 */
	private int dragDistance = 0;

	/**
	 * True while a gesture that started on the control-center button or its top button is in
	 * progress; the outer listener then moves the panel instead of the lock layer.
	 */
	private boolean controlCenterTouched = false;
	private int controlCenterHeight;
	/**
	 * Top margin of the control-center panel during a drag, clamped so the panel never rises above
	 * its full height.
	 */
	private int controlCenterOffset = 0;
	/**
	 * Set once the panel is released far enough open; hideControlCenterRunnable clears it after
	 * the closing slide.
	 */
	private boolean controlCenterOpen = false;
	private View controlCenterButton = null;
	private boolean swipingHorizontally = false;
	/**
	 * X of the ACTION_DOWN that began a horizontal swipe; every later dX is measured from here.
	 */
	private int touchStartX;

	private TextView bigClock, dateLabel, periodLabel;
	private ImageView slideText;
	/**
	 * Source image and moving mask for the shimmering slide hint, combined anew on every frame.
	 */
	private Bitmap slideTextBitmap;
	private Bitmap maskBitmap;
	private Thread clockThread;
	/**
	 * The torch's camera: opened on the first tap of the flash button, released when the torch is
	 * turned off or the lock screen is destroyed.
	 */
	private Camera camera = null;

	/**
	 * Written by the lifecycle methods on the UI thread and polled by the slide-text thread to
	 * slow down or stop.
	 */
	private int resumeState = 0; // 1 = RESUME, 0 = PAUSE, -1 = DESTROY

	private boolean pinEnabled = false;
	private boolean pinScreenShown = false;
	/**
	 * Digits in the order they were tapped; joinPin reads them bottom to top, and a wrong PIN or
	 * Back empties the stack.
	 */
	private Stack<Integer> pinEntries = new Stack<Integer>();
	/**
	 * Used when no PIN is stored in preferences.
	 */
	private String pinValue = "0000";
	private boolean use24HourFormat = true;

	private int screenWidth;
	/**
	 * Reduced by the status-bar height when the status bar is disabled; every layout size and drag
	 * threshold uses this reduced value.
	 */
	private int screenHeight;

	private MyApplication app;
	
	/**
	 * Set true by each animated move and set false by every ACTION_MOVE, which ends running
	 * animation loops so the finger controls position directly; hidePinRunnable checks it so the
	 * pad isn't hidden under a drag that has just begun.
	 */
	private boolean animating = false;

	/**
	 * Runs after the lock layer slides back into place and hides the PIN pad that slid in beside
	 * it.
	 */
	private Runnable hidePinRunnable = new Runnable(){
		public void run(){
			if(animating) pinContainer.setVisibility(View.GONE);
		}//end run
	};//end hidePinRunnable

	/**
	 * Final step of closing the control center: clears the open state, removes the panel and
	 * brings back its button.
	 */
	private Runnable hideControlCenterRunnable = new Runnable(){
		public void run(){
			controlCenterOpen = false;
			controlCenterContainer.setVisibility(View.GONE);
			controlCenterButton.setVisibility(View.VISIBLE);
			innerWrapper.invalidate();
		}//end run
	};//end hideControlCenterRunnable


	/**
	 * The camera drag leaves innerWrapper at -screenHeight before it starts the capture intent, so
	 * coming back from it restores the wallpaper to the top.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		moveView(innerWrapper, 0, 0);
	}//end onActivityResult


	/**
	 * Back cancels PIN entry by emptying the digits and sliding the lock layer home, and closes an
	 * open control center; super is never called, so Back does not leave the lock screen.
	 */
	@Override
	public void onBackPressed() {
		if(pinScreenShown) {
			pinScreenShown = false;
			pinEntries.clear();
			updatePinIndicators();
			moveViewAnimated(lockscreenLayer, 0, 0, true, hidePinRunnable);
		}//end if
		if(controlCenterOpen) {
			moveViewAnimated(controlCenterContainer, 0, screenHeight, true, hideControlCenterRunnable);
		}//end if
	}//end onBackPressed


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lockscreen);

		// Width and height of the screen
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		// Full height of the open control-center panel; its open position is screenHeight minus
		// this.
		controlCenterHeight = (int) getResources().getDimension(R.dimen.control_center_height);

		// Used for drag background
		outerWrapper = (RelativeLayout) findViewById(R.id.outer_wrapper);
		innerWrapper = (MyCustomLayout) findViewById(R.id.inner_wrapper);
		scrollContainer = (RelativeLayout) findViewById(R.id.scroll_container);
		lockscreenLayer = (RelativeLayout) findViewById(R.id.lockscreen);
		controlCenterContainer = (LinearLayout) findViewById(R.id.control_center_container);

		// The same preference file is read again in unlock() for the vibrate and sound options.
		SharedPreferences settings = getSharedPreferences("gogonea", MODE_PRIVATE);
		pinEnabled = settings.getBoolean(getString(R.string.preferences_lock_pin_enabled_key), false);
		pinValue = settings.getString(getString(R.string.preferences_lock_pin_value_key), "0000");
		// Any stored value other than "24" selects 12-hour display.
		use24HourFormat = settings.getString(getString(R.string.preferences_time_format_key), "24").equals("24");

		statusBar = new StatusBarController(this, false);
		if (settings.getBoolean(getString(R.string.preferences_lock_status_bar_disabled_key), false)) {
			// status bar is disabled
			findViewById(R.id.status_bar_ct).setVisibility(View.GONE);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// With the system status bar shown, the window loses its height, so the content height
			// is reduced before it is used below.
			screenHeight -= getResources().getDimension(R.dimen.status_bar_height);
		} else {
			// status bar is visible
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			statusBar.registerReceivers();
			statusBar.start();
			findViewById(R.id.status_bar_ct).setVisibility(View.VISIBLE);
		}//end if-else

		// Background wallpaper
		// A "custom" wallpaper is loaded from the path stored under preferences_lock_wallpaper_custom_key,
		// any other value names an asset in "wallpapers/". On failure we revert to the default background.
		String wallpaperType = settings.getString(getString(R.string.preferences_lock_wallpaper_key), getString(R.string.preferences_lock_wallpaper_default));
		if(wallpaperType.equals("custom")) {
			try {
				// The custom wallpaper's path is read from its own key; any exception from loading
				// it falls back to main_bg.
				String path = settings.getString(getString(R.string.preferences_lock_wallpaper_custom_key), getString(R.string.preferences_lock_wallpaper_default));
				Bitmap bmp = loadScaledBitmap(path);
				wallpaper = new BitmapDrawable(getResources(), bmp);
			} catch(Exception e) {
				wallpaper = getResources().getDrawable(R.drawable.main_bg);
			}//end try-catch
		} else  {
			try {
				Display display = getWindowManager().getDefaultDisplay();
				// decodeSampledStream gets the longer side and the pixel count as limits. For
				// example, 1080x1920 gives 1920 and 2073600.
				int targetSize = Math.max(display.getWidth(), display.getHeight());
				int maxPixels = display.getWidth() * display.getHeight();
				// Any wallpaper setting other than "custom" is used as a file name under the
				// wallpapers asset folder.
				Bitmap bmp = BitmapScaler.decodeSampledStream(targetSize, maxPixels, getAssets().open("wallpapers/" + wallpaperType), null);
				wallpaper = new BitmapDrawable(getResources(), bmp);
			} catch (Exception e) {
				wallpaper = getResources().getDrawable(R.drawable.main_bg);
			}//end try-catch
		}// end if-else
		innerWrapper.setBackgroundDrawable(wallpaper);
		innerWrapper.setEnableDarkPaint(true);

		// Camera Button
		final ImageView cameraButton = (ImageView) findViewById(R.id.camera_btn);
		// Returns false so the event isn't consumed; the drag itself is handled by the outer
		// wrapper's listener, which reads cameraPressed.
		cameraButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				    // Ignored while the control center is open, so the camera drag can't start
				    // under the panel.
				    if (!controlCenterOpen) {
					    switch (event.getActionMasked()) {
					        case MotionEvent.ACTION_DOWN:
					        	cameraPressed = true;
					            break;
					        default:
					        	cameraPressed = false;
					    }//end switch
				    }//end if
				    return false;
			}//end onTouch

		});

		// Control Center Button
		controlCenterButton = (ImageView) findViewById(R.id.control_center_btn);
		// On ACTION_DOWN the panel is made visible, still parked below the screen at topMargin
		// screenHeight, and the button is hidden until hideControlCenterRunnable restores it.
		controlCenterButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				    if (!controlCenterOpen) {
					    switch (event.getActionMasked()) {
					        case MotionEvent.ACTION_DOWN:
					        	controlCenterTouched = true;
					        	controlCenterContainer.setVisibility(View.VISIBLE);
					        	controlCenterButton.setVisibility(View.GONE);
					            break;
					        default:
					        	controlCenterTouched = false;
					    }//end switch
				    }//end if
				    return false;
			}//end onTouch

		});

		// Control Center Top button
		findViewById(R.id.cc_top_btn).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
					// Only while the panel is open: grabbing its top button starts a drag that can
					// push the panel back down.
					if (controlCenterOpen) {
					    switch (event.getActionMasked()) {
					        case MotionEvent.ACTION_DOWN:
					        	controlCenterTouched = true;
					            break;
					        default:
					        	controlCenterTouched = false;
					    }//end switch
				    }//end if
				    return false;
			}//end onTouch

		});

		// Returning true consumes touches on the open panel's body, so the outer listener, which
		// would close the panel, never sees them; touches that began on the top button pass
		// through.
		controlCenterContainer.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return controlCenterOpen && !controlCenterTouched;
			}//end onTouch

		});

		// Set the correct layout
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) innerWrapper.getLayoutParams();
		// The wrapper takes the reduced screen height, the lock layer exactly one screen width,
		// and the panel starts with its top at the bottom edge, just out of view.
		params.height = screenHeight;
		innerWrapper.setLayoutParams(params);
		params = (RelativeLayout.LayoutParams) lockscreenLayer.getLayoutParams();
		params.width = screenWidth;
		lockscreenLayer.setLayoutParams(params);
		params = (RelativeLayout.LayoutParams) controlCenterContainer.getLayoutParams();
		params.topMargin = screenHeight;
		controlCenterContainer.setLayoutParams(params);
		controlCenterContainer.setVisibility(View.VISIBLE);

		// PIN Lock
		if(pinEnabled) {
			LayoutInflater inflater = getLayoutInflater();
			View pinView = inflater.inflate(R.layout.pin_unlock, null, false);
			scrollContainer.addView(pinView);

			pinContainer = (RelativeLayout) findViewById(R.id.pin_container);
			// Width and right margin of screenWidth, together with later left margins of
			// -screenWidth + dX, keep the pad one screen to the left, sliding in as the lock layer
			// moves right.
			params = (RelativeLayout.LayoutParams) pinContainer.getLayoutParams();
			params.width = screenWidth;
			params.rightMargin = screenWidth;
			pinContainer.setLayoutParams(params);
			pinContainer.setVisibility(View.VISIBLE);

			// Each button's text must be a plain integer for parseInt; when the fourth digit
			// arrives the joined digits are compared with pinValue, for example taps 1,2,3,4 give
			// "1234".
			View.OnClickListener l = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Button b = (Button) v;
					pinEntries.add(Integer.parseInt((String) b.getText()));
					if(pinEntries.size() >= 4) {
						String pin = joinPin(pinEntries);
						if(pin.equals(pinValue)) {
							// On a match the activity finishes, so the digits are left as they
							// are.
							unlock();
						} else { // Wrong PIN
							Toast.makeText(IphoneLockscreenActivity.this, "Wrong pin!", Toast.LENGTH_SHORT).show();
							// A wrong PIN empties the stack, and the indicators below then all go
							// off.
							pinEntries.clear();
						}//end level 1 if-else
					}//end level 0 if
					updatePinIndicators();
				}//end onClick

			};//end OnClickListener

			// Matches the exact class name android.widget.Button, so subclasses of Button in the
			// container get no listener.
			for(View v : findViewsByClassName((ViewGroup) findViewById(R.id.pin_btn_container), Button.class.getName())) {
				v.setOnClickListener(l);
			}//end for
		}//end if

		outerWrapper.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// With the panel open, any touch outside the top button closes it and is consumed.
				if(controlCenterOpen && !controlCenterTouched) {
					moveViewAnimated(controlCenterContainer, 0, screenHeight, true, hideControlCenterRunnable);
					return true;
				}//end if

				switch(event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						// A horizontal swipe starts only when no other drag claimed this down
						// event and the PIN pad is not already showing.
						if(!cameraPressed && !controlCenterTouched && !pinScreenShown) {
							swipingHorizontally = true;
							touchStartX = (int) event.getX();
							// Makes the pad visible so it can be seen sliding in from the left
							// during the swipe.
							if(pinEnabled) pinContainer.setVisibility(View.VISIBLE);
						}//end if

						break;
					case MotionEvent.ACTION_MOVE:
						// Any running animated move stops here, so the drag sets positions without
						// competing with it.
						animating = false;
						int dX;
						// Don't allow dragging vertically and horizontally at the same time - giving preference to the first direction
						if (cameraPressed) { // Vertical drag
							// Distance from the finger to the bottom edge, less half the button
							// height. For example, screenHeight 1920, finger y 1000 and a 100 px
							// button give 1920 - 1000 - 50 = 870, so the wrapper is moved up 870.
							dragDistance = (int) (screenHeight - event.getY() - cameraButton.getHeight() / 2);
							if (dragDistance < 0)
								dragDistance = 0;
							moveView(innerWrapper, 0, -dragDistance);
							outerWrapper.invalidate();
						} else if(controlCenterTouched) {
							// The panel's top follows the finger, offset by half the button
							// height, and is floored at its fully open position. With screenHeight
							// 1920 and controlCenterHeight 600 the floor is 1320, so a finger at y
							// 1000 with an 80 px button (960) is clamped to 1320.
							controlCenterOffset = (int) (event.getY() - controlCenterButton.getHeight() / 2);
							if(controlCenterOffset < screenHeight - controlCenterHeight) {
								controlCenterOffset = screenHeight - controlCenterHeight;
							}//end if
							moveView(controlCenterContainer, 0, controlCenterOffset);
						} else if(swipingHorizontally) { // Horizontal drag
							// Leftward drags stop at half a screen. Only rightward drags update
							// the wrapper ratio and the PIN pad, so with width 1080 a dX of 540
							// gives ratio 0.5 and a pad left margin of -540.
							dX = (int) event.getX() - touchStartX;
							if (dX < -screenWidth / 2) {
								dX = -screenWidth / 2;
							}//end if
							if (dX > 0) {
								float ratio = Math.min(screenWidth, Math.max(dX, 0)) / (float) screenWidth;
								innerWrapper.setRatio(ratio);

								if(pinEnabled) moveView(pinContainer, -screenWidth + dX, 0);
							}//end if
							moveView(lockscreenLayer, dX, 0);
						}//end if
						break;
					case MotionEvent.ACTION_UP: // Drag stopped
						if (cameraPressed) {
							cameraPressed = false;

							// With screenHeight 1920 the release must be above 1248 px; the
							// wallpaper is then pushed fully off and onActivityResult brings it
							// back after the capture.
							if (dragDistance > screenHeight * 0.65) {
								moveView(innerWrapper, 0, -screenHeight);
								Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
								startActivityForResult(intent, 0);
							} else {
								moveViewAnimated(innerWrapper, 0, 0, true, null);
							}//end if
						} else if(controlCenterTouched) {
							controlCenterTouched = false;

							// The visible panel height is screenHeight minus the offset, and it
							// must exceed 70% of the full height. With a 600 px panel the limit is
							// 420, so an offset 520 px above the bottom opens it.
							if(screenHeight - controlCenterOffset > controlCenterHeight * 0.7) {
								controlCenterOpen = true;
								moveViewAnimated(controlCenterContainer, 0, screenHeight - controlCenterHeight, true, null);
							} else {
								moveViewAnimated(controlCenterContainer, 0, screenHeight, true, hideControlCenterRunnable);
							}//end if-else
						} else if(swipingHorizontally) {
							swipingHorizontally = false;

							// Move lockscreen layer out of the way
							if(event.getX() - touchStartX >= screenWidth * 0.6) { // Unlock only if user drags past 60% of screen width
								if(pinEnabled) {
									pinScreenShown = true;
									// The lock layer slides fully off to the right;
									// moveViewAnimated's lock-layer case drags the PIN pad along
									// into view.
									moveViewAnimated(lockscreenLayer, screenWidth, 0, true, null);
								} else {
									unlock();
								}//end if-else
							} else { // Else move back into place
								// A short swipe springs back, and with a PIN the pad is hidden
								// afterwards unless a new drag has begun meanwhile.
								moveViewAnimated(lockscreenLayer, 0, 0, true, pinEnabled ? hidePinRunnable : null);
							}//end if-else
						}//end if
						break;
					// Any other action, such as a cancel, snaps the active drag back without
					// animation and clears its flag.
					default:
						// Reset vertical slider
						if (cameraPressed) {
							moveView(innerWrapper, 0, 0);
							cameraPressed = false;
						}//end if
						// Reset control center slider
						else if(controlCenterTouched) {
							moveView(controlCenterContainer, 0, screenHeight);
							controlCenterTouched = false;
							controlCenterContainer.setVisibility(View.GONE);
						}//end if
						// Reset horizontal slider
						else if(swipingHorizontally) {
							swipingHorizontally = false;
							if(pinEnabled) pinContainer.setVisibility(View.GONE);
							moveView(lockscreenLayer, 0, 0);
						}//end if
						break;
				}//end switch
				return true;
			}//end onTouch

		});

		// Set fonts
		Typeface clockFont = Typeface.createFromAsset(getAssets(), "fonts/HLUL_.ttf");
		bigClock = (TextView) findViewById(R.id.clock_big);
		bigClock.setTypeface(clockFont);

		Typeface helveticaLightFont = Typeface.createFromAsset(getAssets(), "fonts/Helvetica LT 45 Light.ttf");
		dateLabel = (TextView) findViewById(R.id.date);
		dateLabel.setTypeface(helveticaLightFont);
		periodLabel = (TextView) findViewById(R.id.period);
		periodLabel.setTypeface(helveticaLightFont);
		// These views exist only after the PIN layout has been inflated above, so they are set up
		// only when the PIN is enabled.
		if(pinEnabled) {
			((TextView) findViewById(R.id.enter_passcode)).setTypeface(helveticaLightFont);
			TextView cancelButton = (TextView) findViewById(R.id.cancel_btn);
			cancelButton.setTypeface(helveticaLightFont);
			cancelButton.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v) {
					// Cancel behaves exactly like Back: it clears the digits and slides the lock
					// layer home.
					IphoneLockscreenActivity.this.onBackPressed();
				}//end onClick
				
			});//end OnClickListener
		}//end if

		Typeface helveticaRomanFont = Typeface.createFromAsset(getAssets(), "fonts/Helvetica LT 55 Roman.ttf");

		// Slide text animation
		slideText = (ImageView) findViewById(R.id.slide_text);
		slideTextBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.slide_text);
		maskBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mask);
		// Each sweep redraws the text and keeps only the pixels under the mask (DST_IN), moving
		// the mask 10 px every 80 ms. A 400 px wide text gives limit 40, offsets -1 to 39, mask x
		// from -20 to 380, about 41 frames or 3.3 s per sweep.
		new Thread(new Runnable() {
			@Override
			public void run() {
				int limit = slideTextBitmap.getWidth() / 10;
				while (true) {
					// While paused, each sweep waits 2 s first; once the activity is destroyed,
					// the thread ends.
					if (resumeState <= 0) {
						if (resumeState < 0)
							break;
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							break;
						}//end try-catch
					}//end if

					for (int offset = -1; offset < limit; ++offset) {

						Canvas canvas = new Canvas();
						// A fresh bitmap each frame keeps the one just handed to the ImageView
						// from being drawn over while it is shown.
						final Bitmap bitmap = Bitmap.createBitmap(slideTextBitmap.getWidth(), slideTextBitmap.getHeight(), Bitmap.Config.ARGB_8888);
						canvas.setBitmap(bitmap);

						Paint paint = new Paint();
						paint.setFilterBitmap(false);
						canvas.drawBitmap(slideTextBitmap, 0, 0, paint);

						paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
						canvas.drawBitmap(maskBitmap, (offset - 1) * 10, 0, paint);
						paint.setXfermode(null);

						// The ImageView may only be touched on the UI thread, so each finished
						// frame is posted there.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								slideText.setImageBitmap(bitmap);
							}//end run
						});

						try {
							Thread.sleep(80);
						} catch (InterruptedException e) {
							break;
						}// end try-catch

					}//end for
				}//end while
			}//end run
		}).start();

		// Air Plane Mode
		ImageView airplaneModeButton = (ImageView) findViewById(R.id.air_btn);
		airplaneModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Selected means airplane mode is currently on, so 0 is written to turn it off.
				// The extra carries the new state, read before the selection is flipped below.
				Settings.System.putInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, v.isSelected() ? 0 : 1);

				Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
				intent.putExtra("state", !v.isSelected());
				sendBroadcast(intent);

				v.setSelected(!v.isSelected());
			}// end onClick

		});
		// The button starts from the current system setting.
		airplaneModeButton.setSelected((Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1));

		// Wi-Fi
		final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		ImageView wifiButton = (ImageView) findViewById(R.id.wifi_btn);
		wifiButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any Wi-Fi state other than fully enabled, including enabling or disabling, is
				// treated as off and switched on.
				if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
					wifiManager.setWifiEnabled(false);
					v.setSelected(false);
				} else {
					wifiManager.setWifiEnabled(true);
					v.setSelected(true);
				}//end if-else
			}//end onClick
		});
		wifiButton.setSelected(wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED);

		// Bluetooth
		// Devices without Bluetooth return no adapter, so the button is hidden on any failure
		final ImageView btButton = (ImageView) findViewById(R.id.bt_btn);
		try {
			final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			btButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (bluetoothAdapter.isEnabled()) {
						bluetoothAdapter.disable();
						v.setSelected(false);
					} else {
						bluetoothAdapter.enable();
						v.setSelected(true);
					}//end if-else
				}//end onClick
			});
			// On a device with no adapter this call throws, which ends in the catch.
			btButton.setSelected(bluetoothAdapter.isEnabled());
		} catch (Exception e) {
			btButton.setVisibility(View.GONE);
		}//end try-catch

		// Silent Mode
		final AudioManager audioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
		ImageView silentButton = (ImageView) findViewById(R.id.silent_btn);
		silentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only normal ringing counts as sound on; vibrate and silent are both switched
				// back to normal, matching how the button is selected below.
				if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
					audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
					v.setSelected(true);
				} else {
					audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
					v.setSelected(false);
				}//end if-else
			}//end onClick
		});
		silentButton.setSelected((audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE || audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT));

		// Screen Brightness
		final SeekBar brightnessSlider = (SeekBar) findViewById(R.id.brightness_slider);
		brightnessSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			// Progress is divided by 100 and floored at 0.01, then scaled to the 0 to 255 system
			// range: 50 gives 127 and 0 gives 2. Brightness mode is forced to manual so the stored
			// level is the one in use, and the window attribute applies the level to this screen
			// at once.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				float brightness = progress / 100.0f;
				float newBrightness = Math.max(0.01f, brightness);
				try {
					if (Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) != Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
						Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
					}

					Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, (int)(newBrightness * 255));

					WindowManager.LayoutParams layout = getWindow().getAttributes();
					layout.screenBrightness = newBrightness;
					getWindow().setAttributes(layout);
				} catch(Settings.SettingNotFoundException e) {
				}//end try-catch
			}//end onProgressChanged
		});
		try {
			// The slider reflects the system value only in manual mode, for example 128/255 shows
			// as 50; in automatic mode it keeps its layout default.
			if(Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
				float currentBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
				brightnessSlider.setProgress((int)(currentBrightness * 100.0f));
			}
		} catch (Settings.SettingNotFoundException e) {
		}

		// Flash Light
		ImageView flashButton = (ImageView) findViewById(R.id.flash_btn);
		flashButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The camera is opened on the first press. Turning the torch on sets torch mode
				// and starts a preview; turning it off always releases the camera in finally, so
				// the next press opens it again.
				if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
					if (camera == null) {
						camera = Camera.open();
					}//end if

					if (!isTorchOn(v.getContext())) {
						v.setSelected(true);
						Camera.Parameters parameters = camera.getParameters();
						parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
						camera.setParameters(parameters);
						camera.startPreview();
					} else {
						v.setSelected(false);
						try {
							Camera.Parameters parameters = camera.getParameters();
							parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
							camera.setParameters(parameters);
							camera.stopPreview();
						}//end try
						finally { 
							camera.release(); 
							camera = null;
						}//end finally
					}//end if-else
				} else {
					Toast.makeText(getApplicationContext(), "Flash not available", Toast.LENGTH_SHORT).show();
				}//end if-else
			}//end onClick

			public boolean isTorchOn(Context context) {
				// The torch counts as on only while an open camera is in torch mode.
				return camera != null && Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
			}//end isTorchOn

		});

		final ImageView cameraAppButton = (ImageView) findViewById(R.id.camera_btn2);
		cameraAppButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					final PackageManager pm = getPackageManager();
					// The first installed package whose name contains "camera", in any case, is
					// launched. The search returns even if that package has no launch intent, and
					// the panel is then removed without animation.
					List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
					Intent i = null;
					
					for(PackageInfo pi : packages) {
						if(pi.packageName.toLowerCase(Locale.ENGLISH).contains("camera")) {
							if((i = pm.getLaunchIntentForPackage(pi.packageName)) != null)  startActivity(i);
							moveViewAnimated(controlCenterContainer, 0, screenHeight, false, hideControlCenterRunnable);
							return;
						}//end if
					}//end for
				} catch (Exception e) {
				}//end try-catch
				// No camera app found: fall back to the image capture intent
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				startActivityForResult(intent, 0);
				moveViewAnimated(controlCenterContainer, 0, screenHeight, false, hideControlCenterRunnable);
			}//end onClick
		});

		// Calculator
		findViewById(R.id.calc_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					final PackageManager pm = getPackageManager();
					List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
					Intent i;
					
					// Same search as the camera button, matching the substring "calcul"; with no
					// match or an error, a toast is shown instead.
					for(PackageInfo pi : packages) {
						if(pi.packageName.toLowerCase(Locale.ENGLISH).contains("calcul")) {
							if((i = pm.getLaunchIntentForPackage(pi.packageName)) != null)  startActivity(i);
							moveViewAnimated(controlCenterContainer, 0, screenHeight, false, hideControlCenterRunnable);
							return;
						}//end if
					}//end for
				} catch(Exception e){
				}//end try-catch
				Toast.makeText(getApplicationContext(), "No calculator app found.", Toast.LENGTH_SHORT).show();
			}//end onClick
		});

		// Stopwatch
		findViewById(R.id.stopwatch_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					Intent appIntent = null;
					
					final PackageManager pm = getPackageManager();
					List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);

					for(PackageInfo pi : packages) {
						// Matches the first package containing "clock", whichever clock app that
						// happens to be.
						if(pi.packageName.toLowerCase(Locale.ENGLISH).contains("clock")) {
							if((appIntent = pm.getLaunchIntentForPackage(pi.packageName)) != null)  startActivity(appIntent);
							moveViewAnimated(controlCenterContainer, 0, screenHeight, false, hideControlCenterRunnable);
							return;
						}//end if
					}//end for
				} catch(Exception e){
				}//end try-catch
				Toast.makeText(getApplicationContext(), "No clock app found.", Toast.LENGTH_SHORT).show();
			}//end onClick
		});

		app = (MyApplication)getApplication();
		// Set while the lock screen is alive; unlock() sets it back to false.
		app.wallpaperChanged = true;

	}//end onCreate


	@Override
	public void onDestroy() {
		super.onDestroy();
		this.statusBar.unregisterReceivers();
		// A torch left on goes off with the lock screen.
		if(camera != null) camera.release();
		// Makes the slide-text thread leave its loop on its next check.
		resumeState = -1;
	}//end onDestroy


	@Override
	protected void onStart() {
		super.onStart();
		// Starts an analytics session with the key from the application's config; onStop ends it.
		FlurryAgent.onStartSession(this, app.getConfig().getString("flurry_key", "YOUR_FLURRY_API_KEY"));
	}//end onStart


	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}//end onStop


	@Override
	protected void onPause() {
		super.onPause();

		// Keep this activity above the keyguard and disable the system keyguard
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock("keyguard");
		keyguardLock.disableKeyguard();

		resumeState = 0;
	}//end onPause


	@Override
	public void onResume() {
		super.onResume();

		// Disable the system keyguard
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock("keyguard");
		keyguardLock.disableKeyguard();

		resumeState = 1;
		if(clockThread != null && clockThread.isAlive()) {
			updateClock();
		} else {
			clockThread = new ClockUpdater();
			clockThread.start();
		}//end if-else
	}//end onResume


	/**
	 * Plays optional feedback from preferences, a 50 ms vibration and an unlock sound whose player
	 * releases itself when done, then finishes the activity.
	 */
	public void unlock() {
		SharedPreferences settings = getSharedPreferences("gogonea", MODE_PRIVATE);
		// Unlock with vibrate
		if(settings.getBoolean(getString(R.string.preferences_vibrate_key), false)) {
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(50);
		}//end if

		// Unlock sound
		if(settings.getBoolean(getString(R.string.preferences_sound_key), false)) {
			MediaPlayer soundPlayer = MediaPlayer.create(IphoneLockscreenActivity.this, R.raw.unlock);
			soundPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}//end onCompletion

			});//end OnCompletionListener
			soundPlayer.start();
		}//end if

		// Close
		app.wallpaperChanged = false;
		
		finish();
	}//end unlock


	/**
	 * Updates the clock on the UI thread, then sleeps until one second past the next minute. At
	 * 42.3 s into a minute it sleeps 60000 - 42300 + 1000 = 18700 ms and wakes at 1.0 s into the
	 * next one. It stops when the activity is finishing or the thread is interrupted.
	 */
	public class ClockUpdater extends Thread {

		@Override
		public void run() {
			Activity activity = IphoneLockscreenActivity.this;
			try {
				while(!activity.isFinishing()) {
					activity.runOnUiThread(new Runnable(){
						@Override
						public void run(){
							updateClock();
						}//end run
					});//end runOnUiThread
					Thread.sleep((60 * 1000) - (new Date().getTime() % (60 * 1000)) + 1000);
				}//end while
			} catch(InterruptedException e) {
				// Just exit
			}//end try-catch
		}//end run

	}//end ClockUpdater


	/**
	 * Indicator k is lit when at least k digits have been entered; with two entries the first two
	 * are on and the last two are off.
	 */
	public void updatePinIndicators() {
		if(pinEnabled) {
			if(pinEntries.size() > 0) ((ImageView) findViewById(R.id.pin_step_1)).setImageResource(R.drawable.pin_step_on);
			else ((ImageView) findViewById(R.id.pin_step_1)).setImageResource(R.drawable.pin_step_off);
			if(pinEntries.size() > 1) ((ImageView) findViewById(R.id.pin_step_2)).setImageResource(R.drawable.pin_step_on);
			else ((ImageView) findViewById(R.id.pin_step_2)).setImageResource(R.drawable.pin_step_off);
			if(pinEntries.size() > 2) ((ImageView) findViewById(R.id.pin_step_3)).setImageResource(R.drawable.pin_step_on);
			else ((ImageView) findViewById(R.id.pin_step_3)).setImageResource(R.drawable.pin_step_off);
			if(pinEntries.size() > 3) ((ImageView) findViewById(R.id.pin_step_4)).setImageResource(R.drawable.pin_step_on);
			else ((ImageView) findViewById(R.id.pin_step_4)).setImageResource(R.drawable.pin_step_off);
		}//end if
	}//end updatePinIndicators


	/**
	 * Moves a view at once by setting its margins; used for every finger-driven position.
	 */
	public void moveView(View v, int newLeft, int newTop) {
		moveViewAnimated(v, newLeft, newTop, false, null);
	}


	/**
	 * Each 15 ms step moves every margin a quarter of the remaining distance, rounded away from
	 * zero so it moves at least 1 px and lands exactly on the target. A left margin of 1080
	 * heading to 0 goes 810, 607, 455 and so on.
	 */
	public void moveViewAnimated(final View v, final int newLeft, final int newTop, final boolean animated, final Runnable cb) {
		final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
		// The right margin always mirrors the left, so the view keeps its width while it shifts.
		int newRight = -newLeft;

		if(animated) {
			animating = true;
			final int rightTarget = newRight;
			new Thread(new Runnable() {
				@Override
				public void run() {
					final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
					int top = params.topMargin, bottom = params.bottomMargin, left = params.leftMargin, right = params.rightMargin;
					// The loop also ends as soon as a drag clears animating.
					while((top != newTop || bottom != 0 || left != newLeft || right != rightTarget) && animating) {
						top -= roundAwayFromZero((top - newTop) / 4.0);
						// The bottom margin is always driven to 0, matching what moveView writes.
						bottom -= roundAwayFromZero((bottom - 0) / 4.0);
						left -= roundAwayFromZero((left - newLeft) / 4.0);
						right -= roundAwayFromZero((right - rightTarget) / 4.0);

						// Only top and left go to moveView; it recomputes right as -left and sets
						// bottom to 0.
						final int stepTop = top, stepLeft = left;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								moveView(v, stepLeft, stepTop);
								// Moving the lock layer also updates the wrapper ratio and drags
								// the PIN pad along, as the horizontal drag does.
								if(v.getId() == R.id.lockscreen && stepLeft >= 0) {
									float ratio = Math.min(screenWidth, Math.max(stepLeft, 0)) / (float) screenWidth;
									innerWrapper.setRatio(ratio);
									if(pinEnabled) moveView(pinContainer, -screenWidth + stepLeft, stepTop);
								}//end if
							}//end run
						});//end runOnUiThread
						try {
							Thread.sleep(15);
						} catch (InterruptedException e) {
							// Do nothing
						}//end try-catch
					}//end while

					// If the loop ended early because animating was cleared, the view is placed at
					// its target in one step.
					if(top != newTop || bottom != 0 || left != newLeft || right != rightTarget) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								moveView(v, newLeft, newTop);
								if(v.getId() == R.id.lockscreen && newLeft >= 0) {
									float ratio = Math.min(screenWidth, Math.max(newLeft, 0)) / (float) screenWidth;
									innerWrapper.setRatio(ratio);
									if(pinEnabled) moveView(pinContainer, -screenWidth + newLeft, newTop);
								}//end if
							}//end run
						});//end runOnUiThread
					}//end if

					// Posted after every step, so the callback runs on the UI thread after the
					// final position is applied.
					if(cb != null) {
						runOnUiThread(cb);
					}//end if
				}//end run
			}).start();
		} else {
			// Without animation the margins change at once and the callback runs synchronously on
			// the caller's thread.
			params.setMargins(newLeft, newTop, newRight, 0);
			v.setLayoutParams(params);
			if(cb != null) {
				cb.run();
			}//end if
		}//end if-else
	}//end moveViewAnimated


	/**
	 * In 24-hour mode both fields are zero-padded, so 9:05 shows as "09:05" and the AM/PM label is
	 * hidden; in 12-hour mode the hour is unpadded, "9:05", with the label set from AM_PM. The
	 * date line shows the weekday, the month name and the day.
	 */
	private void updateClock() {
		// In 12-hour mode Calendar.HOUR gives 0 for twelve o'clock, which shows as 12.
		int hoursNum = use24HourFormat ? Calendar.getInstance().get(Calendar.HOUR_OF_DAY) : Calendar.getInstance().get(Calendar.HOUR);
		if(!use24HourFormat && hoursNum == 0) hoursNum = 12;
		int minutesNum = Calendar.getInstance().get(Calendar.MINUTE);
		int amPm = Calendar.getInstance().get(Calendar.AM_PM);
		CharSequence dateCS = DateFormat.format("EEEE, MMMM d", new Date());
		if(use24HourFormat) {
			bigClock.setText(String.format("%02d:%02d", hoursNum, minutesNum));
			periodLabel.setVisibility(View.GONE);
		} else {
			bigClock.setText(String.format("%d:%02d", hoursNum, minutesNum));
			periodLabel.setText(amPm == Calendar.AM ? "AM" : "PM");
			periodLabel.setVisibility(View.VISIBLE);
		}//end if-else
		dateLabel.setText(dateCS);
	}//end updateClock


	/**
	 * Rounds to the integer farther from zero: 2.25 gives 3, -2.25 gives -3, and 0 stays 0.
	 */
	public static int roundAwayFromZero(double d) {
		return d == 0.0 ? 0 : d > 0.0 ? (int) Math.ceil(d) : (int) Math.floor(d);
	}


	/**
	 * Depth-first: the matches inside a child group are added before the child itself, and only
	 * exact class-name matches count.
	 */
	private static ArrayList<View> findViewsByClassName(ViewGroup v, String name) {
		ArrayList<View> views = new ArrayList<View>();
		for (int i = 0, n = v.getChildCount(); i < n; i++) {
			final View child = v.getChildAt(i);
			if (child instanceof ViewGroup) {
				views.addAll(findViewsByClassName((ViewGroup) child, name));
			}
			String className = child.getClass().getName();
			if (className != null && className.equals(name)) {
				views.add(child);
			}
		}//end for
		return views;
	}//end findViewsByClassName


	/**
	 * A Stack iterates from the first pushed element to the last, so the digits come out in tap
	 * order, for example [1, 2, 3, 4] gives "1234".
	 */
	private static String joinPin(Stack<Integer> stack) {
		Iterator<Integer> iter = stack.iterator();
		String res = "";
		while(iter.hasNext()) {
			res += Integer.toString(iter.next());
		}//end while
		return res;
	}//end joinPin
	
	
	/**
	 * Reused by every scaleAndCrop call from loadScaledBitmap.
	 */
	private final Matrix scaleMatrix = new Matrix();

	private Drawable wallpaper;
	
	/**
	 * Decodes the file within screen-sized limits. If nothing is decoded, a blank screen-sized
	 * bitmap is returned; otherwise any image whose size differs from the screen is scaled and
	 * cropped to it exactly. An IOException reaches onCreate's catch, which falls back to main_bg.
	 */
	private Bitmap loadScaledBitmap(String path) throws IOException {
		final int width = screenWidth;
		final int height = screenHeight;

		Bitmap bitmap = BitmapScaler.decodeSampledFile(Math.max(screenWidth, screenHeight), screenWidth * screenHeight, path, null);
		if (bitmap == null) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		} else {
			final int bW = bitmap.getWidth();
			final int bH = bitmap.getHeight();
			if (bW != width || bH != height)
				bitmap = BitmapScaler.scaleAndCrop(scaleMatrix, bitmap, width, height, true, true);
		}

		return bitmap;
	}

}//end IphoneLockscreenActivity
