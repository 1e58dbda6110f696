/*
 * Runs the launcher home screen. On creation it may disable the keyguard and start a lock service,
 * loads launchable activities into a static list, and fills the dock and the pager of icon-grid
 * pages from that list. Apps matched by findIntentOrDefault are marked pending so that
 * reloadAppPages leaves them off the alphabetical pages. onResume applies the wallpaper and
 * status-bar settings, and onPause saves the current page and releases the camera. A background
 * thread downloads a JSON list of promoted apps for the country code, which comes from the SIM
 * network or, lacking one, a reverse geocode of the fused location. showMoreApps draws that list
 * as an overlay.
 */
package com.torsalin.launcher8hd.launcher;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.torsalin.launcher8hd.MyApplication;
import com.torsalin.launcher8hd.R;
import com.torsalin.launcher8hd.SettingsActivity;
import com.torsalin.launcher8hd.statusbar.BitmapScaler;
import com.torsalin.launcher8hd.statusbar.StatusBarController;
import com.torsalin.launcher8hd.statusbar.WallpaperDrawable;
import com.torsalin.launcher8hd.lock.IphoneLockscreenActivity;
import com.torsalin.launcher8hd.lock.MainService;
import com.ironsource.mobilcore.MobileCore;
import com.jirbo.adcolony.AdColony;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.model.AdPreferences;
import com.startapp.android.publish.splash.SplashConfig;
import com.startapp.android.publish.splash.SplashHideListener;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Home extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener
{
	/**
	 * Both receivers are created with the activity, registered once in onCreate through
	 * registerReceivers and unregistered in onDestroy, so each instance owns exactly one
	 * registration of each.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
	private final BroadcastReceiver packageReceiver = new PackageChangeReceiver();

	/**
	 * Set in onCreate and read by the background thread in loadMoreApps for its config lookups.
	 */
	public static MyApplication app;
	private HomePagerAdapter pagerAdapter;
	private ViewPager allAppsPager;
	/**
	 * Static, so the list outlives a recreated activity; setupFavorites clears and refills the
	 * same list object instead of replacing it.
	 */
	private static LinkedList<LauncherItem> favorites;
	/**
	 * Static and shared with the matching helpers; loadInstalledApps(true) skips the package query
	 * while this is non-null, so only the first onCreate in a process, or a package broadcast,
	 * rebuilds it.
	 */
	private static ArrayList<LauncherItem> apps;
	private ApplicationsStackLayout favesAndRecents;
	private PageIndicator pageIndicator;
	private StatusBarController statusBarController;
	private Camera camera;
	private boolean transparentBackground;
	private CameraPreview cameraPreview;
	private FrameLayout cameraContainer;
	private LocationRequest locationRequest;
	private GoogleApiClient apiClient = null;
	/**
	 * Filled in onCreate. On API levels below 13 only the width is set, so the height keeps
	 * whatever value it had before (0 in a fresh process).
	 */
	public static int screenWidth, screenHeight;

	/**
	 * Parallel arrays written by loadMoreApps: index i in each holds the title, the link and (with
	 * moreAppIcons) the icon of the same entry, and all three have the downloaded list's length.
	 */
	private static String[] moreAppTitles, moreAppUrls;
	private static Drawable[] moreAppIcons;
	/**
	 * moreAppsLoaded is true once a non-empty list has been fetched, which makes later
	 * loadMoreApps calls no-ops. moreAppsShown tells the Back key whether to close the overlay.
	 */
	public static boolean moreAppsShown, moreAppsLoaded;
	JSONObject remoteLinks = null;
	static LinearLayout moreAppsLayout;
	/**
	 * Lets the static overlay methods reach a live activity for views, resources and
	 * startActivity; it is set in onCreate.
	 */
	public static FragmentActivity activeInstance;
	public AppLovinSdk appLovin;

	/**
	 * Kept only when it yields a network country; a null value tells onLocationChanged that the
	 * country must come from reverse geocoding instead.
	 */
	TelephonyManager telephonyManager;
	public boolean countryFound;
	public String countryCode;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		countryCode="";
		countryFound=false;
		app=(MyApplication) this.getApplication();
		// The "gogonea" preferences file is shared by onResume, onPause and the wallpaper
		// receiver; currentPage is stored there too.
		SharedPreferences settings=getSharedPreferences("gogonea",MODE_PRIVATE);
		// When the preference has never been written, the default true turns the lock on.
		boolean lockActive=settings.getBoolean(getString(R.string.preferences_lock_enabled_key),true);
		if(lockActive)
		{
			app.getKeyguardLock().disableKeyguard();
			startService(new Intent(this,MainService.class));
		}
		// Unhandled typing on the home screen starts a local search instead of being dropped.
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
		setContentView(R.layout.home);
		registerReceivers();
		// Must run before setupFavorites and reloadAppPages, because both match patterns against
		// the apps list and mark hits as pending.
		loadInstalledApps(true);
		favesAndRecents=(ApplicationsStackLayout) findViewById(R.id.faves_and_recents);
		setupFavorites();

		allAppsPager=(ViewPager) findViewById(R.id.all_apps);
		// The adapter constructor installs itself as the pager's adapter and page-change listener,
		// so the pager is usable once this returns.
		pagerAdapter=new HomePagerAdapter(this,allAppsPager,pageIndicator);
		reloadAppPages();
		pageIndicator=(CirclePageIndicator) findViewById(R.id.indicator);
		pageIndicator.setViewPager(allAppsPager);
		// In edit mode, re-lays out the newly selected page, but only when its fragment is
		// currently visible.
		pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				if(app.editMode)
					if(pagerAdapter.fragments.get(position).isVisible())
					{
						((ApplicationGridFragment)pagerAdapter.fragments.get(position)).layoutIcons();
					}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}
		});
		statusBarController=new StatusBarController(this);

		// Each ad SDK reads its keys from the app config; getOrDefault supplies placeholder text
		// when a key is missing.
		StartAppAd.init(this,app.getConfig().get("sa_dev_id"),app.getConfig().get("sa_app_id"));
		MobileCore.init(this,app.getConfig().getOrDefault("mobilecore_key","YOUR_MOBILECORE_KEY"),MobileCore.LOG_TYPE.PRODUCTION,MobileCore.AD_UNITS.INTERSTITIAL);
		appLovin=AppLovinSdk.getInstance(app.getConfig().get("applovin_id"),new AppLovinSdkSettings(),this);

		// Falls back to "1.0" if the package lookup throws, so the string passed to the ad library
		// always has a version.
		String version="1.0";
		try
		{
			version=getPackageManager().getPackageInfo(getPackageName(),0).versionName;
		}
		catch(PackageManager.NameNotFoundException e)
		{
		}
		AdColony.configure(this,"version:"+version+",store:google",app.getConfig().get("adcolony_app_id"),app.getConfig().get("adcolony_zone_id"));

		// Shows a splash ad. Its hide callback then shows one more ad, picked at random.
		StartAppAd.showSplash(this,savedInstanceState,
				new SplashConfig()
						.setTheme(SplashConfig.Theme.OCEAN)
						.setAppName(app.getConfig().getOrDefault("title",".."))
						.setLogo(R.drawable.ic_launcher)
						.setOrientation(SplashConfig.Orientation.PORTRAIT),
				new AdPreferences(),
				new SplashHideListener()
				{
					@Override
					public void splashHidden()
					{
						Random rand=new Random();
						// nextInt(99) yields 0 to 98. The 33 multiples of 3 show an interstitial,
						// the other 31 values below 47 open SpaceAd, and the other 35 values open
						// BaseballAd. For example, 9 gives an interstitial, 10 gives SpaceAd and
						// 50 gives BaseballAd.
						int  i = rand.nextInt(99);
						Log.d("random","i="+i);
						if (i%3 == 0) {
							MobileCore.showInterstitial(Home.this, null);
						}
						else
						{
							if (i<47)
							{
								Intent myIntent = new Intent(getApplicationContext(), SpaceAd.class);
								startActivity(myIntent);
							}
							else
							{
								Intent myIntent = new Intent(getApplicationContext(), BaseballAd.class);
								startActivity(myIntent);
							}
						}
					}
				}
		);
		cameraContainer=(FrameLayout) findViewById(R.id.camSurface);
		 activeInstance=this;
		 moreAppsLoaded=false;
		 moreAppsShown=false;
		// The screen size is used later by showMoreApps for the overlay height and to decide
		// whether a row image is shown.
		Display display=getWindowManager().getDefaultDisplay();
		if (Build.VERSION.SDK_INT>=13)
		{
			Point size=new Point();
			display.getSize(size);
			screenWidth=size.x;
			screenHeight=size.y;
		}
		else
		{
			screenWidth=display.getWidth();
		}

		telephonyManager=(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A country code is taken from the network only for a phone radio that is neither absent
		// nor CDMA. Every other case drops the manager and builds a location client, which onStart
		// connects.
		if(telephonyManager!=null && telephonyManager.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE && telephonyManager.getPhoneType()!=TelephonyManager.PHONE_TYPE_CDMA)
		{
			String networkCountryIso=telephonyManager.getNetworkCountryIso();
			// An empty ISO code (for example, no SIM registered) is treated like having no phone,
			// so the location path is used.
			if(networkCountryIso==null || networkCountryIso.isEmpty())
			{
				telephonyManager=null;
				Log.d("country","nosim");
				apiClient=new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
			}
			else
				countryCode=networkCountryIso;
		}
		else
		{
			telephonyManager=null;
			apiClient=new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
		}
	}

	public static Camera openCamera()
	{
		// Returns null when no camera is available or opening throws. Rotating the preview 90
		// degrees matches the portrait layout.
		Camera c=null;
		try
		{
			c=Camera.open();
			c.setDisplayOrientation(90);
		}
		catch(Exception e)
		{
		}
		return c;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// apiClient is non-null only when onCreate chose the location path, so devices with a
		// network country never connect.
		if(apiClient!=null)
			apiClient.connect();
		FlurryAgent.onStartSession(this,app.getConfig().getOrDefault("flurry_key","YOUR_FLURRY_KEY"));
	}

	@Override
	protected void onStop()
	{
		// Ends the analytics session and disconnects the client, pairing with onStart so that
		// location updates stop while the launcher is hidden.
		FlurryAgent.onEndSession(this);
		if(apiClient!=null)
		{
			apiClient.disconnect();
		}
		super.onStop();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		final String action=intent.getAction();
		// Pressing Home while the launcher is already in front delivers ACTION_MAIN here; any open
		// panel, such as the options menu, is closed.
		if(Intent.ACTION_MAIN.equals(action))
			getWindow().closeAllPanels();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// apps is static and outlives this activity, so each icon's drawable callback is cleared
		// to stop it pointing at this instance's views.
		for(int i=0;i<apps.size();i++)
			apps.get(i).icon.setCallback(null);
		unregisterReceiver(wallpaperReceiver);
		unregisterReceiver(packageReceiver);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Called on every resume; it does nothing while moreAppsLoaded is true, so after
		// showMoreApps clears that flag the next resume downloads the list again.
		loadMoreApps();
		if(app.wallpaperChanged)
			startActivity(new Intent(this,IphoneLockscreenActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		SharedPreferences settings=getSharedPreferences("gogonea",MODE_PRIVATE);
		// Restores the page that onPause stored, so the pager comes back where the user left it.
		allAppsPager.setCurrentItem(settings.getInt("currentPage",0));
		boolean enableStatusBar=settings.getBoolean(getString(R.string.preferences_launch_status_bar_enabled_key),true);
		if(enableStatusBar)
		{
			// Hides the system status bar; this layout shows its own bar, driven by the
			// controller, whose receivers onPause unregisters again.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
			statusBarController.start();
			statusBarController.registerReceivers();
			statusBarController.updateClock();
			findViewById(R.id.status_bar_ct).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.status_bar_ct).setVisibility(View.GONE);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		String wallpaperSetting=settings.getString(getString(R.string.preferences_launch_wallpaper_key),getString(R.string.preferences_launch_wallpaper_default));
		// The background is rebuilt only when the setting differs from the last one applied.
		// onRestoreInstanceState nulls the cache so that a recreated window is painted again.
		if(lastWallpaperSetting==null||lastWallpaperSetting!=wallpaperSetting)
		{
			if(wallpaperSetting.equals("custom"))
			{
				transparentBackground=false;
				// With no system wallpaper to show, the wallpaper is cleared and the bundled
				// main_bg is used instead.
				Drawable wallpaperDrawable=peekWallpaper();
				if(wallpaperDrawable==null)
				{
					try
					{
						clearWallpaper();
					}
					catch(IOException e)
					{
						Log.e("Home","Failed to clear wallpaper "+e);
					}
					getWindow().setBackgroundDrawableResource(R.drawable.main_bg);
				}
				else
					getWindow().setBackgroundDrawable(new WallpaperDrawable(wallpaperDrawable));
			}
			else if(wallpaperSetting.equals("transparent"))
			{
				// Leaves the window background alone; the camera block at the end of onResume puts
				// a live preview behind the icons.
				transparentBackground=true;
			}
			else
			{
				transparentBackground=false;
				try
				{
					Display display=getWindowManager().getDefaultDisplay();
					// Any other value names an asset under wallpapers/. The longest screen side
					// and the screen area bound the decode; a 720x1280 display gives targetSize
					// 1280 and maxPixels 921600.
					int targetSize=Math.max(display.getWidth(),display.getHeight());
					int maxPixels=display.getWidth()*display.getHeight();
					InputStream in=getAssets().open("wallpapers/"+wallpaperSetting);
					Bitmap smallBmp=BitmapScaler.decodeSampledStream(targetSize,maxPixels,in,null);
					BitmapDrawable bd=new BitmapDrawable(getResources(),smallBmp);
					getWindow().setBackgroundDrawable(bd);
				}
				catch(Exception ex)
				{
					// Any failure, such as a missing asset or a failed decode, falls back to
					// main_bg.
					getWindow().setBackgroundDrawableResource(R.drawable.main_bg);
				}
			}
			lastWallpaperSetting=wallpaperSetting;
		}
		AdColony.resume(this);
		// onPause releases and nulls the camera, so every resume in transparent mode opens it
		// again and adds a new preview view.
		if(camera==null&&transparentBackground)
		{
			camera=openCamera();
			cameraPreview=new CameraPreview(this,camera);
			cameraContainer.addView(cameraPreview);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		SharedPreferences settings=getSharedPreferences("gogonea",MODE_PRIVATE);
		// commit writes synchronously, so the page is saved before the activity can be killed
		// while paused.
		settings.edit().putInt("currentPage",allAppsPager.getCurrentItem()).commit();
		if(statusBarController!=null)
			statusBarController.unregisterReceivers();
		AdColony.pause();
		// When the screen has turned off, edit mode and its wobble animations end, so the next
		// unlock shows a still grid.
		if(!((PowerManager) getSystemService(POWER_SERVICE)).isScreenOn())
			resetAppAnimations();
		if(camera!=null)
		{
			// The preview is stopped before release, and the camera is freed so other apps can use
			// it while the launcher is paused.
			camera.stopPreview();
			camera.release();
			camera=null;
			if(cameraPreview!=null) cameraContainer.removeView(cameraPreview);
		}
	}

	/**
	 * Static, so it survives a recreated activity; a matching value makes onResume skip redrawing
	 * the background.
	 */
	private static String lastWallpaperSetting;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Clearing the cache forces the restored activity's onResume to apply the wallpaper
		// setting again.
		lastWallpaperSetting=null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	/**
	 * The system wallpaper was changed, we need to reload the cached background bitmap
	 */
	private class WallpaperChangeReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,Intent intent)
		{
			// Only the custom setting follows the system wallpaper; asset and transparent
			// backgrounds ignore this broadcast.
			SharedPreferences settings=getSharedPreferences("gogonea",MODE_PRIVATE);
			String wallpaperSetting=settings.getString(getString(R.string.preferences_launch_wallpaper_key),getString(R.string.preferences_launch_wallpaper_default));
			if(wallpaperSetting.equals("custom"))
				getWindow().setBackgroundDrawable(new WallpaperDrawable(getWallpaper()));
		}
	}

	private class PackageChangeReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,Intent intent)
		{
			// false forces a full query even though apps is non-null; the pages are then rebuilt
			// from the fresh list, and the fixed pages mark matches pending again.
			loadInstalledApps(false);
			reloadAppPages();
		}
	}

	private void registerReceivers()
	{
		IntentFilter filter=new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperReceiver,filter);
		IntentFilter packageCh=new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		packageCh.addAction(Intent.ACTION_PACKAGE_REMOVED);
		packageCh.addAction(Intent.ACTION_PACKAGE_CHANGED);
		// Package broadcasts carry a package: URI, so the filter must name that scheme or it would
		// never match them.
		packageCh.addDataScheme("package");
		registerReceiver(packageReceiver,packageCh);
	}

	private void setupFavorites()
	{
		// Reuses the static list, so the dock, which keeps a reference through setFavorites, sees
		// the new contents.
		if(favorites==null)
			favorites=new LinkedList<LauncherItem>();
		else
			favorites.clear();
		favesAndRecents.setFavorites(favorites);
		LauncherItem phone=new LauncherItem();
		phone.title=getString(R.string.phone);
		final TelephonyManager manager=(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Without a phone radio the dock icon gets a null intent.
		if(manager.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE)
		{
			phone.setIntent(new Intent(Intent.ACTION_DIAL));
		}
		else
		{
			phone.intent=null;
		}
		phone.icon=getResources().getDrawable(R.drawable.ic_phone);
		favorites.add(phone);
		LauncherItem mail=new LauncherItem();
		mail.title=getString(R.string.mail);
		// When no installed app matches, the item gets the default custom-ad intent from
		// findIntent instead of a mail client.
		mail.setIntent(findIntentByPattern("com\\.google\\.android\\.gm.*"));
		mail.icon=getResources().getDrawable(R.drawable.ic_mail);
		favorites.add(mail);

		LauncherItem safari=new LauncherItem();
		safari.title=getString(R.string.safari);
		safari.setIntent(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.searchmobileonline.com/?sourceid=14&pubid=YOUR_PUB_ID&prodid=YOUR_PROD_ID")));
		safari.icon=getResources().getDrawable(R.drawable.ic_safari);
		favorites.add(safari);

		LauncherItem music=new LauncherItem();
		music.title=getString(R.string.music);
		music.setIntent(new Intent(MediaStore.INTENT_ACTION_MUSIC_PLAYER));
		music.icon=getResources().getDrawable(R.drawable.ic_music);
		favorites.add(music);
		favesAndRecents.setFavorites(favorites);
		// These results are discarded: the calls only mark the dialer, music player and this
		// launcher's own activities as pending, so reloadAppPages leaves them out of the grid.
		findIntentByPattern("(.*Dialer.*)|(.*DialtactsActivity)");
		findIntentByPattern("(android\\.app\\.music\\..*)|(.*MusicBrowser)");
		findIntentByPattern(Pattern.quote(getApplicationContext().getPackageName())+".*");
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Back and Home are consumed on both key-down and key-up, so neither key ever reaches the
		// default handling that would finish the home activity. All other keys go to super.
		if(event.getAction()==KeyEvent.ACTION_DOWN)
		{
			switch(event.getKeyCode())
			{
			case KeyEvent.KEYCODE_BACK:
				// Back first closes the more-apps overlay; if that is not open, it leaves edit
				// mode.
				if(moreAppsShown) hideMoreApps();
				else resetAppAnimations();
				return true;
			case KeyEvent.KEYCODE_HOME:
				return true;
			}
		}
		else if(event.getAction()==KeyEvent.ACTION_UP)
		{
			switch(event.getKeyCode())
			{
			case KeyEvent.KEYCODE_BACK:
				if(!event.isCanceled())
				{
					return true;
				}
				return true;
			case KeyEvent.KEYCODE_HOME:
				if(!event.isCanceled())
				{
					return true;
				}
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	private void resetAppAnimations()
	{
		// Leaves edit mode, then stops the wobble in every attached page by cutting each animation
		// to one short repeat and resetting it.
		app.editMode=false;
		for(int i=0;i<pagerAdapter.getCount();i++)
		{
			// Fragments that are not attached have no views yet, so they are skipped.
			if(pagerAdapter.fragments.get(i).isAdded())
			{
				((ApplicationGridFragment) pagerAdapter.fragments.get(i)).wobbleTopLeft.setRepeatCount(1);
				((ApplicationGridFragment) pagerAdapter.fragments.get(i)).wobbleCenter.setRepeatCount(1);
				((ApplicationGridFragment) pagerAdapter.fragments.get(i)).wobbleBottomRight.setRepeatCount(1);
				((ApplicationGridFragment) pagerAdapter.fragments.get(i)).wobbleNearCorner.setRepeatCount(1);
				((ApplicationGridFragment) pagerAdapter.fragments.get(i)).wobbleTopLeft.setDuration(1);
				((ApplicationGridFragment) pagerAdapter.fragments.get(i)).wobbleCenter.setDuration(1);
				((ApplicationGridFragment) pagerAdapter.fragments.get(i)).wobbleBottomRight.setDuration(1);
				((ApplicationGridFragment) pagerAdapter.fragments.get(i)).wobbleNearCorner.setDuration(1);
				((ApplicationGridFragment) pagerAdapter.fragments.get(i)).wobbleTopLeft.reset();
				((ApplicationGridFragment) pagerAdapter.fragments.get(i)).wobbleCenter.reset();
				((ApplicationGridFragment) pagerAdapter.fragments.get(i)).wobbleBottomRight.reset();
				((ApplicationGridFragment) pagerAdapter.fragments.get(i)).wobbleNearCorner.reset();
				// Assumes each grid row is a LinearLayout of RelativeLayout cells whose child at
				// index 1 is an ImageView, which is hidden here; a different cell layout would
				// throw ClassCastException.
				for(int j=0;j<((ApplicationGridFragment) pagerAdapter.fragments.get(i)).container.getChildCount();j++)
				{
					LinearLayout ll=(LinearLayout) (((ApplicationGridFragment) pagerAdapter.fragments.get(i)).container.getChildAt(j));
					for(int k=0;k<ll.getChildCount();k++)
					{
						((ImageView) ((RelativeLayout) ll.getChildAt(k)).getChildAt(1)).setVisibility(View.GONE);
					}
				}
				((ApplicationGridFragment) pagerAdapter.fragments.get(i)).layoutIcons();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Ids 3 and 5 to 7 are handled in onOptionsItemSelected. Item 4 carries its own intent, so
		// it falls through to super and the framework launches it.
		menu.add(0,3,0,R.string.launchersettings);
		menu.add(0,4,0,R.string.systemsettings).setIntent(new Intent(android.provider.Settings.ACTION_SETTINGS));
		menu.add(0,5,0,getString(R.string.preferences_more_apps_title));
		menu.add(0,6,0,getString(R.string.preferences_rate_title));
		menu.add(0,7,0,getString(R.string.preferences_feedback_title));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		case 3:
			startActivity(new Intent(this,SettingsActivity.class));
			return true;
		case 5:
			Intent moreAppsI=new Intent(Intent.ACTION_VIEW);
			moreAppsI.setData(Uri.parse(app.getConfig().getOrDefault("more_apps_uri","market://")));
			startActivity(moreAppsI);
			return true;
		case 6:
			Intent rate=new Intent(Intent.ACTION_VIEW);
			String pkg=getApplicationContext().getPackageName();
			try
			{
				// The market URI is tried first; if no app can handle it,
				// ActivityNotFoundException switches the intent to the web store address built
				// from a string resource.
				rate.setData(Uri.parse("market://details?id="+pkg));
				startActivity(rate);
			}
			catch(ActivityNotFoundException e)
			{
				rate.setData(Uri.parse(getString(R.string.playstore_url)+"?id="+pkg));
				startActivity(rate);
			}
			return true;
		case 7:
			Intent mail=new Intent(Intent.ACTION_VIEW);
			// The address and subject are URI-encoded so that spaces or symbols in the config
			// values cannot break the mailto query.
			mail.setData(Uri.parse("mailto:"+Uri.encode(app.getConfig().getOrDefault("support_email","support@example.com"))
											+"?subject="+Uri.encode("Feedback "+app.getConfig().getOrDefault("title","app title"))));
			startActivity(mail);
			return true;
		case 2:
			Intent chooser=Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER),"pick wall");
			startActivity(chooser);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void loadInstalledApps(boolean checkUpdated)
	{
		// With checkUpdated true, an existing list is kept as is; PackageChangeReceiver passes
		// false to force a fresh query.
		if(!checkUpdated||apps==null)
		{
			final PackageManager packageManager=getPackageManager();
			Intent mainIntent=new Intent(Intent.ACTION_MAIN,null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			// This local list shadows the static field; Home.apps below refers to the static one.
			List<ResolveInfo> apps=packageManager.queryIntentActivities(mainIntent,0);
			// Sorting by display label gives the alphabetical order that reloadAppPages pages
			// through and that decides which app findIntentOrDefault matches first.
			Collections.sort(apps,new ResolveInfo.DisplayNameComparator(packageManager));
			if(apps!=null)
			{
				int count=apps.size();
				if(Home.apps==null)
					Home.apps=new ArrayList<LauncherItem>(count);
				// The same list object is cleared and refilled, so holders of the reference see
				// the new contents.
				Home.apps.clear();
				for(int i=0;i<count;i++)
				{
					LauncherItem appInfo=new LauncherItem();
					ResolveInfo info=apps.get(i);
					appInfo.title=info.loadLabel(packageManager);
					// Each item launches its component in a new task, or brings that task back to
					// the front if it already exists.
					appInfo.setComponentIntent(new ComponentName(info.activityInfo.applicationInfo.packageName,info.activityInfo.name),Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					appInfo.icon=info.activityInfo.loadIcon(packageManager);
					// System apps are flagged not ready and user-installed apps ready.
					if(isSystemApp(info.activityInfo.applicationInfo))
						appInfo.ready=false;
					else
						appInfo.ready=true;
					Home.apps.add(appInfo);
				}
			}
		}
	}

	private boolean isSystemApp(ApplicationInfo appInfo)
	{
		// FLAG_SYSTEM is set for apps on the system image.
		return((appInfo.flags&ApplicationInfo.FLAG_SYSTEM)!=0);
	}

	private void reloadAppPages()
	{
		ArrayList<LauncherItem> appList=new ArrayList<LauncherItem>();
		// Pages are always rebuilt from scratch; the first two are fixed, and building them marks
		// their matched apps pending before the loop below reads that flag.
		pagerAdapter.clearFragments();
		ApplicationGridFragment agf=ApplicationGridFragment.newInstance();
		agf.setApps(buildFirstAppPage(),false);
		pagerAdapter.addFragment(agf);
		agf=ApplicationGridFragment.newInstance();
		agf.setApps(buildSecondAppPage(),false);
		pagerAdapter.addFragment(agf);
		// The remaining apps are cut into pages of 16. For example, 40 apps with 5 pending leave
		// 35, which fill pages of 16, 16 and 3, so the pager holds 5 pages in all.
		for(int i=0;i<apps.size();i++)
		{
			if(!apps.get(i).pending)
			{
				if(appList.size()<16) appList.add(apps.get(i));
			}
			// Checked for every app, so a hidden (pending) last app still closes the last page.
			if(!appList.isEmpty()&&(appList.size()==16||i==apps.size()-1))
			{
				agf=ApplicationGridFragment.newInstance();
				agf.setApps(appList,true);
				pagerAdapter.addFragment(agf);
				appList=new ArrayList<LauncherItem>();
			}
		}
		// Rebuilding always returns to the first page; onResume then moves to the saved page.
		allAppsPager.setCurrentItem(0);
		allAppsPager.invalidate();
	}

	public Intent findIntentByPattern(String pattern)
	{
		// A successful match also marks the app pending, and without a match the custom-ad intent
		// is returned.
		return findIntent(pattern,true);
	}

	public Intent findIntent(String pattern,boolean setPending)
	{
		// When nothing matches, the result is an intent for the custom-ad action with type
		// "random".
		return findIntentOrDefault(pattern,setPending,new Intent("android.intent.action.SHOW_CUSTOM_AD").putExtra("type","random"));
	}

	public Intent findIntentOrDefault(String pattern,boolean setPending,Intent def)
	{
		// Walks the sorted apps and takes the first one whose component class name matches the
		// whole pattern, case-sensitively. For example, ".*clock.*" matches a class named
		// com.android.deskclock.DeskClock through "deskclock". Pending apps are not skipped, so
		// two patterns can match the same app.
		Intent r=def;
		for(LauncherItem i:apps)
		{
			if(i.intent==null) continue;
			ComponentName componentName=i.intent.getComponent();
			String cls="";
			if(componentName!=null)
				cls=componentName.getClassName();
			if(cls.matches(pattern))
			{
				if(setPending) i.pending=true;
				// The matched app's own Intent object is returned, so the new item shares it with
				// the entry in apps.
				r=i.intent;
				break;
			}
		}
		return r;
	}

	public ArrayList<LauncherItem> buildFirstAppPage()
	{
		// Builds 14 app icons plus 2 ad tiles, which is 16 items, the same count as one
		// alphabetical page.
		ArrayList<LauncherItem> r=new ArrayList<LauncherItem>();
		LauncherItem messages=new LauncherItem();
		messages.title=getString(R.string.messages);
		messages.setIntent(findIntentByPattern("(.*ConversationComposer.*)|(.*ui\\.ConversationList.*)"));
		messages.icon=getResources().getDrawable(R.drawable.ic_messages);
		r.add(messages);
		LauncherItem calendar=new LauncherItem();
		calendar.title=getString(R.string.calendar);
		calendar.setIntent(findIntentByPattern(".*calendar.*"));
		calendar.icon=getResources().getDrawable(R.drawable.ic_calendar);
		r.add(calendar);
		LauncherItem photos=new LauncherItem();
		photos.title=getString(R.string.photos);
		photos.setIntent(findIntentByPattern(".*(Gallery|AlbumMain).*"));
		photos.icon=getResources().getDrawable(R.drawable.ic_photos);
		r.add(photos);
		LauncherItem clock=new LauncherItem();
		clock.title=getString(R.string.clockw);
		clock.setIntent(findIntentByPattern(".*clock.*"));
		clock.icon=getResources().getDrawable(R.drawable.ic_clock);
		r.add(clock);
		LauncherItem camera=new LauncherItem();
		camera.title=getString(R.string.camera);
		camera.setIntent(findIntentByPattern(".*camera.*"));
		camera.icon=getResources().getDrawable(R.drawable.ic_camera);
		r.add(camera);
		LauncherItem weather=new LauncherItem();
		weather.title=getString(R.string.weather);
		weather.setIntent(findIntentByPattern(".*(w|W)eather.*"));
		weather.icon=getResources().getDrawable(R.drawable.ic_weather);
		r.add(weather);
		LauncherItem maps=new LauncherItem();
		maps.title=getString(R.string.maps);
		maps.setIntent(findIntentByPattern("com\\.google\\.android\\.maps\\.MapsActivity"));
		maps.icon=getResources().getDrawable(R.drawable.ic_maps);
		r.add(maps);
		LauncherItem videos=new LauncherItem();
		videos.title=getString(R.string.videos);
		videos.setIntent(findIntentByPattern(".*videoplayer.*"));
		videos.icon=getResources().getDrawable(R.drawable.ic_videos);
		r.add(videos);
		LauncherItem appStore=new LauncherItem();
		appStore.title=getString(R.string.appstore);
		appStore.setIntent(findIntentByPattern("com\\.android\\.vending.*"));
		appStore.icon=getResources().getDrawable(R.drawable.ic_appstore);
		r.add(appStore);
		LauncherItem notes=new LauncherItem();
		notes.title=getString(R.string.notes);
		notes.setIntent(findIntentByPattern(".*(Memo|Notes).*"));
		notes.icon=getResources().getDrawable(R.drawable.ic_notes);
		r.add(notes);
		LauncherItem settings=new LauncherItem();
		settings.title=getString(R.string.settings);
		settings.setIntent(findIntentByPattern("com\\.android\\.settings\\.Settings"));
		settings.icon=getResources().getDrawable(R.drawable.ic_settings);
		r.add(settings);
		LauncherItem gameCenter=new LauncherItem();
		gameCenter.title=getString(R.string.gamecenter);
		gameCenter.setIntent(findIntentByPattern(".*gamecenter.*"));
		gameCenter.icon=getResources().getDrawable(R.drawable.ic_gamecenter);
		r.add(gameCenter);
		LauncherItem googleplus=new LauncherItem();
		googleplus.title=getString(R.string.google);
		googleplus.setIntent(findIntentByPattern("com\\.google\\.android\\.apps\\.plus.*"));
		googleplus.icon=getResources().getDrawable(R.drawable.ic_gplus);

		r.add(googleplus);
		LauncherItem itunesStore = new LauncherItem();
		itunesStore.title=getString(R.string.itunesstore);
		// This tile never searches the installed apps; it always opens the custom-ad action with
		// type "startapp".
		itunesStore.setIntent(new Intent("android.intent.action.SHOW_CUSTOM_AD").putExtra("type","startapp"));
		itunesStore.icon=getResources().getDrawable(R.drawable.ic_itunes);

		r.add(itunesStore);

		LauncherItem monetizationTile1=new LauncherItem();
		// Tiles with a non-zero adType have no title, intent or icon; only their ad type separates
		// the two.
		monetizationTile1.adType=1;
		r.add(monetizationTile1);
		LauncherItem monetizationTile2=new LauncherItem();
		monetizationTile2.adType=2;
		r.add(monetizationTile2);
		return r;
	}

	public ArrayList<LauncherItem> buildSecondAppPage()
	{
		// Builds a fixed second page of 15 tiles: lookups for common apps, a search link, three
		// promoted games, and a final tile with no intent.
		ArrayList<LauncherItem> r=new ArrayList<LauncherItem>();
		LauncherItem reminders=new LauncherItem();
		reminders.title=getString(R.string.reminders);
		reminders.setIntent(findIntentByPattern(".*reminder.*"));
		reminders.icon=getResources().getDrawable(R.drawable.ic_reminders);
		r.add(reminders);

		LauncherItem stocks=new LauncherItem();
		stocks.title=getString(R.string.stocks);
		stocks.setIntent(findIntentByPattern(".*stocks.*"));
		stocks.icon=getResources().getDrawable(R.drawable.ic_stocks);
		r.add(stocks);

		LauncherItem newsstand=new LauncherItem();
		newsstand.title=getString(R.string.newsstand);
		newsstand.setIntent(findIntentByPattern(".*news.*"));
		newsstand.icon=getResources().getDrawable(R.drawable.ic_newsstand);
		r.add(newsstand);

		LauncherItem compass=new LauncherItem();
		compass.title=getString(R.string.compas);
		compass.setIntent(findIntentByPattern(".*compas.*"));
		compass.icon=getResources().getDrawable(R.drawable.ic_compass);
		r.add(compass);
		LauncherItem passbook=new LauncherItem();
		passbook.title=getString(R.string.passbook);
		passbook.setIntent(findIntentByPattern(".*passbook.*"));
		passbook.icon=getResources().getDrawable(R.drawable.ic_passbook);
		r.add(passbook);
		LauncherItem facebook=new LauncherItem();
		facebook.title=getString(R.string.facebook);
		facebook.setIntent(findIntentByPattern("com\\.facebook\\.katana.*"));
		facebook.icon=getResources().getDrawable(R.drawable.ic_facebook);
		r.add(facebook);
		LauncherItem instagram=new LauncherItem();
		instagram.title=getString(R.string.instagram);
		instagram.setIntent(findIntentByPattern("com\\.instagram\\.android.*"));
		instagram.icon=getResources().getDrawable(R.drawable.ic_instagram);
		r.add(instagram);
		LauncherItem linkedin=new LauncherItem();
		linkedin.title=getString(R.string.linkedin);
		linkedin.setIntent(findIntentByPattern("com\\.linkedin\\.android.*"));
		linkedin.icon=getResources().getDrawable(R.drawable.ic_linkedin);
		r.add(linkedin);
		LauncherItem tumblr=new LauncherItem();
		tumblr.title=getString(R.string.tumblr);
		tumblr.setIntent(findIntentByPattern(".*tumblr.*"));
		tumblr.icon=getResources().getDrawable(R.drawable.ic_tumblr);
		r.add(tumblr);
		LauncherItem twitter=new LauncherItem();
		twitter.title=getString(R.string.twitter);
		twitter.setIntent(findIntentByPattern("com\\.twitter\\.android.*"));
		twitter.icon=getResources().getDrawable(R.drawable.ic_twitter);
		r.add(twitter);

		LauncherItem search=new LauncherItem();
		search.title=getString(R.string.search);
		search.setIntent(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.searchmobileonline.com/?sourceid=14&pubid=YOUR_PUB_ID&prodid=YOUR_PROD_ID")));
		search.icon=getResources().getDrawable(R.drawable.ic_search_ad);
		r.add(search);

		LauncherItem spaceSurvivor=new LauncherItem();
		Intent spaceSurvivorIntent = new Intent("android.intent.action.VIEW").setData(Uri.parse("market://details?id=com.reckless.spacesurvivor&referrer=ios_icon"));
		spaceSurvivor.title="Space Survivor";
		// Opens the installed game if a class matches; otherwise it opens the game's store
		// listing. Either way a match is marked pending.
		spaceSurvivor.setIntent(findIntentOrDefault("com\\.reckless\\.spacesurvivor.*", true, spaceSurvivorIntent));
		spaceSurvivor.icon=getResources().getDrawable(R.drawable.ic_spacesurvivor);
		r.add(spaceSurvivor);


		LauncherItem electricScreen=new LauncherItem();
		Intent electricScreenIntent = new Intent("android.intent.action.VIEW").setData(Uri.parse("https://play.google.com/store/apps/details?id=com.electricscreen.wallpaper"));
		electricScreen.title="Electric Screen";
		electricScreen.setIntent(findIntentOrDefault("com\\.electricscreen\\.wallpaper.*", true, electricScreenIntent));
		electricScreen.icon=getResources().getDrawable(R.drawable.ic_electroshock);
		r.add(electricScreen);

		LauncherItem baseball=new LauncherItem();
		Intent baseballIntent = new Intent("android.intent.action.VIEW").setData(Uri.parse("https://play.google.com/store/apps/details?id=com.baseball.homerunmaster"));
		baseball.title="Homerun Master";
		baseball.setIntent(findIntentOrDefault("com\\.baseball\\.homerunmaster.*", true, baseballIntent));
		baseball.icon=getResources().getDrawable(R.drawable.ic_basebal);
		r.add(baseball);

		LauncherItem morePicks=new LauncherItem();
		morePicks.title="Our Picks";
		// The closing tile carries no intent; only its icon is set.
		morePicks.setIntent(null);
		morePicks.icon=getResources().getDrawable(R.drawable.ic_more_apps);
		r.add(morePicks);

		return r;
	}

	public static class HomePagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener
	{
		/**
		 * The fragment order here is the page order; every entry is cast to
		 * ApplicationGridFragment when selected.
		 */
		private ArrayList<Fragment> fragments;
		private final ViewPager viewPager;
		private PageIndicator indicator;

		public HomePagerAdapter(FragmentActivity activity,ViewPager viewPager,PageIndicator indicator)
		{
			super(activity.getSupportFragmentManager());
			fragments=new ArrayList<Fragment>();
			this.viewPager=viewPager;
			this.indicator=indicator;
			this.viewPager.setAdapter(this);
			this.viewPager.setOnPageChangeListener(this);
		}

		public void addFragment(Fragment fragment)
		{
			fragments.add(fragment);
			// Each change notifies the pager at once, so clearFragments followed by addFragment
			// calls redraws after every step.
			notifyDataSetChanged();
		}

		public void clearFragments()
		{
			fragments.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getItemPosition(Object object)
		{
			Log.e("aaaaaaaaa","get item pos");
			// POSITION_NONE makes the pager discard and re-request every page on each notify,
			// which is needed because clearFragments replaces the whole list.
			return POSITION_NONE;
		}

		@Override
		public int getCount()
		{
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position)
		{
			return fragments.get(position);
		}

		@Override
		public void onPageScrollStateChanged(int arg0)
		{
		}

		@Override
		public void onPageScrolled(int arg0,float arg1,int arg2)
		{
		}

		@Override
		public void onPageSelected(int position)
		{
			// Keeps the indicator in step and re-lays out the icons of the newly selected page.
			indicator.setCurrentItem(position);
			((ApplicationGridFragment) fragments.get(position)).layoutIcons();
		}
	}

	public void loadMoreApps()
	{
		// Downloads only while no list has been loaded; the work runs on a new thread so that
		// network I/O stays off the UI thread.
		if(moreAppsLoaded==false)
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					URL url;
					try
					{
						// The link comes from config; if the URL is malformed, the built-in
						// address is used, and if that also fails the thread gives up.
						url=new URL(app.getConfig().getOrDefault("pastebinlink","http://config.example/links.json"));
					}
					catch(Exception e1)
					{
						try
						{
							url=new URL("http://config.example/links.json");
						}
						catch(Exception ee)
						{
							ee.printStackTrace();
							return;
						}
					}
					try
					{
						BufferedReader br=new BufferedReader(new InputStreamReader(url.openStream()));

						StringBuilder sb=new StringBuilder();
						String line;
						try
						{
							while((line=br.readLine())!=null)
							{
								sb.append(line+"\n");
							}
						}
						finally
						{
							br.close();
						}

						try
						{
							// Unparseable JSON ends the thread quietly, leaving moreAppsLoaded
							// false so the next resume tries again.
							remoteLinks=new JSONObject(sb.toString());
						}
						catch(JSONException json)
						{
							return;
						}
						JSONArray jsonArray=null;
						moreAppIcons=null;
						moreAppTitles=null;
						moreAppUrls=null;
						// The JSON must hold a "links" array. Each element is an object whose
						// first key is a country code mapped to an array of entries. The test
						// ignores case, but the lookup uses the lowercased code, so keys must be
						// lowercase. For example, "US" becomes "us".
						countryCode=countryCode.toLowerCase();
						countryFound=false;
						for(int i=0;i<remoteLinks.getJSONArray("links").length();i++)
						{
							if(countryCode.equalsIgnoreCase((remoteLinks.getJSONArray("links").getJSONObject(i).names().get(0)).toString()))
							{
								jsonArray=remoteLinks.getJSONArray("links").getJSONObject(i).getJSONArray(countryCode);
								countryFound=true;
								break;
							}
						}
						// When no country matches, including when countryCode holds a geocoder
						// error message, the "global" array of the first element is used.
						if(!countryFound) jsonArray=remoteLinks.getJSONArray("links").getJSONObject(0).getJSONArray("global");
						if(jsonArray.length()>0)
						{
							// The flag is set and the arrays sized before any icon is downloaded,
							// so they fill in one entry at a time as each icon arrives.
							moreAppsLoaded=true;
							moreAppIcons=new Drawable[jsonArray.length()];
							moreAppTitles=new String[jsonArray.length()];
							moreAppUrls=new String[jsonArray.length()];
						}
						for(int i=0;i<jsonArray.length();i++)
						{
							// Each entry supplies "theimageurl", "thetitle" and "theintenturl";
							// icons are fetched one after another, and any exception ends the loop
							// and is only logged.
							URL moreAppIconURL=new URL(jsonArray.getJSONObject(i).getString("theimageurl"));
							InputStream iconStream=moreAppIconURL.openStream();
							moreAppIcons[i]=Drawable.createFromStream(iconStream,null);
							iconStream.close();
							moreAppTitles[i]=jsonArray.getJSONObject(i).getString("thetitle");
							moreAppUrls[i]=jsonArray.getJSONObject(i).getString("theintenturl");
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	static void showMoreApps()
	{
			// Clearing the flag makes the next onResume download the list again.
			moreAppsLoaded=false;
			moreAppsLayout=new LinearLayout(activeInstance.getApplicationContext());
			LinearLayout.LayoutParams moreAppsLayoutParams=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
			moreAppsLayout.setOrientation(LinearLayout.VERTICAL);
			moreAppsLayout.setMinimumHeight(Home.screenHeight);
			moreAppsLayout.setBackgroundColor(Color.rgb(43,33,30));
			moreAppsLayout.setLayoutParams(moreAppsLayoutParams);
			// An empty click listener makes the full-screen overlay consume taps, so they never
			// reach the icon grid beneath it.
			moreAppsLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{

				}
			});

			RelativeLayout moreAppsHeader=new RelativeLayout(activeInstance.getApplicationContext());
			LinearLayout.LayoutParams moreAppsHeaderParams=new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			moreAppsHeader.setLayoutParams(moreAppsHeaderParams);

			TextView headerTitle=new TextView(activeInstance.getApplicationContext());
			// Sizes are converted from sp and dp to pixels using the display's metrics.
			int headerTitleSize=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,18,activeInstance.getResources().getDisplayMetrics());
			int headerHeight=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,33,activeInstance.getResources().getDisplayMetrics());
			RelativeLayout.LayoutParams headerTitleParams=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			headerTitle.setGravity(Gravity.CENTER);
			headerTitleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			headerTitle.setTextColor(Color.WHITE);
			headerTitle.setText("Our Picks");
			headerTitle.setTextSize(headerTitleSize);
			headerTitle.setBackgroundColor(Color.rgb(0,102,102));
			headerTitle.setLayoutParams(headerTitleParams);

			int paddedImageSize=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,26,activeInstance.getResources().getDisplayMetrics());
			ImageView headerImageView=new ImageView(activeInstance.getApplicationContext());
			RelativeLayout.LayoutParams headerImageParams=new RelativeLayout.LayoutParams(paddedImageSize,paddedImageSize);
			headerImageParams.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
			headerImageView.setPadding(0,0,10,0);
			headerImageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
			headerImageView.setImageDrawable(activeInstance.getResources().getDrawable(R.drawable.x));
			headerImageView.setLayoutParams(headerImageParams);
			// The close icon sits at the right edge of the header and slides the overlay away.
			headerImageView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					hideMoreApps();
				}
			});

			moreAppsHeader.addView(headerTitle);
			moreAppsHeader.addView(headerImageView);

			RelativeLayout activityLayout=(RelativeLayout) activeInstance.findViewById(R.id.parentcontainer);
			activityLayout.addView(moreAppsLayout);
			ScrollView moreAppsScrollView=new ScrollView(activeInstance.getApplicationContext());
			LinearLayout.LayoutParams moreAppsParams=new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			moreAppsScrollView.setLayoutParams(moreAppsParams);
			LinearLayout moreAppsLinearLayout=new LinearLayout(activeInstance.getApplicationContext());
			moreAppsLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
			moreAppsLinearLayout.setOrientation(LinearLayout.VERTICAL);

			int moreAppCount=(moreAppIcons!=null?moreAppIcons.length:0);
			// An odd number of entries switches the overlay background to a second shade.
			if(moreAppIcons!=null&&moreAppCount%2==1)
			{
				moreAppsLayout.setBackgroundColor(Color.rgb(49,38,34));
			}

			if(moreAppIcons!=null)
			{
				for(int i=0;i<moreAppIcons.length;i++)
				{
					LayoutInflater inflater=(LayoutInflater) activeInstance.getApplicationContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					RelativeLayout layout;
					// Rows alternate between two layouts: even indexes use moreapps_icon_layout
					// and odd ones moreapps_icon_fusereala.
					if(i%2==0)
					{
						layout=(RelativeLayout) inflater.inflate(R.layout.moreapps_icon_layout,null);
					}
					else
					{
						layout=(RelativeLayout) inflater.inflate(R.layout.moreapps_icon_fusereala,null);
					}
					((ImageView) layout.getChildAt(0)).setImageDrawable(moreAppIcons[i]);
					((TextView) layout.getChildAt(4)).setText(moreAppTitles[i]);
					((TextView) layout.getChildAt(4)).setSelected(true);
					((TextView) layout.getChildAt(1)).setText(moreAppUrls[i]);
					// The child-3 image is hidden when the screen is under 600 pixels wide.
					if(screenWidth<600) ((ImageView) layout.getChildAt(3)).setVisibility(View.GONE);
					layout.setOnClickListener(new View.OnClickListener()
					{

						@Override
						public void onClick(View view)
						{
							// The link is read back from the row's child 1, so each click listener
							// needs no captured index.
							TextView uri=((TextView) ((RelativeLayout) view).getChildAt(1));
							activeInstance.startActivity(new Intent("android.intent.action.VIEW").setData(Uri.parse((String) uri.getText())));
						}
					});
					moreAppsLinearLayout.addView(layout);
				}
			}
			moreAppsScrollView.addView(moreAppsLinearLayout);
			moreAppsLayout.addView(moreAppsHeader);
			moreAppsLayout.addView(moreAppsScrollView);
			Animation moreAppsUpAnimation=AnimationUtils.loadAnimation(activeInstance.getApplicationContext(),R.anim.moreapps_bottomup);
			moreAppsLayout.startAnimation(moreAppsUpAnimation);
			moreAppsShown=true;
	}

	static void hideMoreApps()
	{
		// Posted to the UI thread because the overlay's views must be animated and removed there.
		activeInstance.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Animation moreAppsHideAnimation=AnimationUtils.loadAnimation(activeInstance.getApplicationContext(),R.anim.moreapps_bottomdown);
				moreAppsLayout.startAnimation(moreAppsHideAnimation);
				moreAppsHideAnimation.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationStart(Animation animation)
					{
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						RelativeLayout activityLayout=(RelativeLayout) activeInstance.findViewById(R.id.parentcontainer);
						// The overlay is removed only when the slide-down ends, so the animation
						// stays visible.
						activityLayout.removeView(moreAppsLayout);
					}
				});
			}
		});

		// The flag is cleared at once, before the posted animation runs.
		moreAppsShown=false;
	}

	@Override
	public void onConnected(Bundle arg0)
	{
		locationRequest=LocationRequest.create();
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		// Requests high-accuracy fixes every 5 * 60 * 1000 = 300000 ms (five minutes), delivered
		// to onLocationChanged.
		locationRequest.setInterval(5*60*1000);
		LocationServices.FusedLocationApi.requestLocationUpdates(apiClient,locationRequest,this);
	}

	@Override
	public void onConnectionSuspended(int cause)
	{
		Log.i("loca","GoogleApiClient connection has been suspend");
	}

	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		Log.i("loca","GoogleApiClient connection has failed");
	}

	@Override
	public void onLocationChanged(Location location)
	{
		Log.d("loca","Location received: "+location.toString());
		// Geocoding is used only when onCreate found no network country; each new fix resolves the
		// country again.
		if(telephonyManager==null)
			reverseGeocode(location);
	}

	public void reverseGeocode(Location location)
	{
		// Don't do anything if the Geocoder isn't present
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD&&Geocoder.isPresent())
		{
			// Geocoder.isPresent needs API 9 (Gingerbread); when it is missing or false, the
			// country stays unknown and the global list is used.
			new ReverseGeocodeTask(this).execute(location);
		}
	}

	private class ReverseGeocodeTask extends AsyncTask<Location,Void,String>
	{
		/**
		 * Used to build the Geocoder on the background thread.
		 */
		Context mContext;

		public ReverseGeocodeTask(Context context)
		{
			super();
			mContext=context;
		}

		@Override
		protected String doInBackground(Location... params)
		{
			// Runs off the UI thread, because getFromLocation may block on network I/O.
			Geocoder geocoder=new Geocoder(mContext,Locale.getDefault());
			// Get the current location from the input parameter list
			Location loc=params[0];
			// Create a list to contain the result address
			List<Address> addresses=null;
			try
			{
				/*
				 * Return 1 address.
				 */
				addresses=geocoder.getFromLocation(loc.getLatitude(),loc.getLongitude(),1);
			}
			catch(IOException e1)
			{
				// Error text is returned in place of a country code; since it matches no country
				// key, loadMoreApps falls back to the global list.
				Log.e("LocationSampleActivity","IO Exception in getFromLocation()");
				e1.printStackTrace();
				return("IO Exception trying to get address");
			}
			catch(IllegalArgumentException e2)
			{
				// Error message to post in the log
				String errorString="Illegal arguments "+Double.toString(loc.getLatitude())+" , "+Double.toString(loc.getLongitude())+" passed to address service";
				Log.e("LocationSampleActivity",errorString);
				e2.printStackTrace();
				return errorString;
			}
			// If the reverse geocode returned an address
			if(addresses!=null&&addresses.size()>0)
			{
				// Get the first address
				Address address=addresses.get(0);
				/*
				 * Format the country code of the first address.
				 */
				return String.format("%s",address.getCountryCode());
			}
			else
			{
				// Like the error cases, this text becomes countryCode and leads to the global
				// list.
				return "No address found";
			}
		}

		@Override
		protected void onPostExecute(String address)
		{
			// Use the resolved country code to reload the more-apps list
			onAddressResolved(address);
		}

		protected void onAddressResolved(String address)
		{
			// Stores the result and clears the flag, so the list is downloaded again for the new
			// country.
			countryCode=address;
			Home.moreAppsLoaded=false;
			loadMoreApps();
		}
	}
}
