/*
 * Exercises the Home launcher activity under Robolectric: its dock and paged app grid, tile taps,
 * edit mode, package broadcasts, wallpaper choice, options menu and the "Our Picks" panel. Home
 * keeps the app list, the last wallpaper setting, the links and the panel state in static fields,
 * so forgetCachedApps resets two of them before every test, and some tests clear apps again
 * partway through. The picks tests serve files from stubs/links over a local HttpServer on port
 * 8765, then poll with waitFor until the background load has filled Home's static moreAppUrls;
 * stopServer frees the port afterwards.
 */
package com.torsalin.launcher8hd.launcher;

import static com.torsalin.launcher8hd.TestSupport.context;
import static com.torsalin.launcher8hd.TestSupport.findText;
import static com.torsalin.launcher8hd.TestSupport.idle;
import static com.torsalin.launcher8hd.TestSupport.installApp;
import static com.torsalin.launcher8hd.TestSupport.key;
import static com.torsalin.launcher8hd.TestSupport.prefs;
import static com.torsalin.launcher8hd.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.torsalin.launcher8hd.R;
import com.torsalin.launcher8hd.SettingsActivity;
import com.torsalin.launcher8hd.TestSupport;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPhoneWindow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * Set only by tests that call serveLinks; it is null otherwise, which is what stopServer
	 * checks.
	 */
	private HttpServer linksServer;

	@Before
	public void forgetCachedApps() {
		// The app keeps its app list and last wallpaper in static fields; each test starts anew.
		ReflectionHelpers.setStaticField(Home.class, "apps", null);
		ReflectionHelpers.setStaticField(Home.class, "lastWallpaperSetting", null);
	}

	@After
	public void stopServer() {
		if (linksServer != null) {
			// stop(0) closes the server at once, so the next test can bind the same port.
			linksServer.stop(0);
		}
	}

	/** Starts Home and takes away the house ad that its splash listener opens. */
	private static Home start() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		// Pops recorded starts until none is left, so later getNextStartedActivity calls see only
		// what the test itself causes.
		while (shadowOf(home).getNextStartedActivity() != null) {
		}
		return home;
	}

	private static ViewPager pager(Activity home) {
		return (ViewPager) home.findViewById(R.id.all_apps);
	}

	@Test
	public void opensWithDockAndPages() {
		// Seventeen apps named app00 to app16; formatting with Locale.ROOT keeps the digits ASCII
		// whatever the default locale is.
		for (int i = 0; i < 17; i++) {
			installApp(String.format(Locale.ROOT, "com.example.app%02d", i), "App " + i, false);
		}
		ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
		Home home = controller.get();
		assertEquals(View.VISIBLE, home.findViewById(R.id.status_bar_ct).getVisibility());
		ViewGroup dock = (ViewGroup) home.findViewById(R.id.faves_and_recents);
		// The dock holds exactly the four fixed shortcuts.
		assertEquals(4, dock.getChildCount());
		for (String title : new String[] {"Phone", "Mail", "Safari", "Music"}) {
			assertNotNull(title, findText(dock, title));
		}
		// The dock's items fit in its height.
		assertTrue(dock.getChildAt(0).getBottom() <= dock.getHeight());
		// Two pages of fixed tiles, then 17 installed apps at 16 a page.
		assertEquals(4, pager(home).getAdapter().getCount());
		assertTrue(home.findViewById(R.id.indicator) instanceof CirclePageIndicator);
		assertNotNull(findText(pager(home), "Messages"));

		// A fresh Home opens on the page the destroyed one showed last.
		pager(home).setCurrentItem(3);
		controller.pause().stop().destroy();
		assertEquals(3, pager(start()).getCurrentItem());
	}

	/**
	 * Native graphics mode gives bitmaps real pixels, which the pixel comparison below needs.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void anAppsClassNameGivesItsThemedIcon() {
		// The icon is loaded at 8x8, so (4, 4) is its centre. The contacts class name maps to the
		// themed ic_contacts drawable, and the check compares centre pixels, so the red
		// placeholder must have been replaced.
		LauncherItem contacts = new LauncherItem();
		contacts.setComponentIntent(new ComponentName("com.android.contacts", "com.android.contacts.activities.PeopleActivity"), 0);
		contacts.icon = new ColorDrawable(Color.RED);
		contacts.loadIcon(context(), 8, 8, null);
		Bitmap themed = BitmapFactory.decodeResource(context().getResources(), R.drawable.ic_contacts);
		assertEquals(themed.getPixel(themed.getWidth() / 2, themed.getHeight() / 2), ((BitmapDrawable) contacts.icon).getBitmap().getPixel(4, 4));
	}

	@Test
	public void tappingTilesStartsTheirIntentOrTheAdChain() {
		Home home = start();
		// The dock tile found by its label opens a web search URL in a viewing activity.
		findText(home.findViewById(R.id.faves_and_recents), "Safari").performClick();
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertTrue(started.getDataString().startsWith("http://www.searchmobileonline.com/"));

		// No messaging app is installed, and the store tile is an ad: no ad is ready, nothing starts.
		findText(pager(home), "Messages").performClick();
		// Neither tap records a start; idle() first runs anything the ad chain posted.
		findText(pager(home), "iTunes Store").performClick();
		idle();
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void editModeWobblesOffersDeleteAndBackLeavesIt() {
		// One user app and one flagged as a system app, so both the uninstall path and the refusal
		// path can be checked.
		installApp("com.example.notes", "Notes Pro", false);
		installApp("com.android.system", "System Tool", true);
		Home home = start();
		// Page index 2 is the first page of installed apps, after the two fixed pages.
		pager(home).setCurrentItem(2);
		idle();
		TextView notes = findText(pager(home), "Notes Pro");
		// The label sits two levels inside a RelativeLayout whose second child is the delete
		// badge.
		RelativeLayout overlay = (RelativeLayout) notes.getParent().getParent();

		// A long click enters edit mode: the badge is shown and the tile gets an animation.
		assertTrue(notes.performLongClick());
		assertEquals(View.VISIBLE, overlay.getChildAt(1).getVisibility());
		assertNotNull(overlay.getAnimation());

		// The badge starts ACTION_DELETE with a package: URI, the platform's uninstall request.
		overlay.getChildAt(1).performClick();
		Intent delete = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:com.example.notes", delete.getDataString());

		// In edit mode, tapping a system app gives a toast instead of starting anything.
		findText(pager(home), "System Tool").performClick();
		assertEquals("Can't uninstall System Tool", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivity());

		// Back leaves edit mode, so the next tap launches the app again.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, overlay.getChildAt(1).getVisibility());
		notes.performClick();
		assertEquals("com.example.notes", shadowOf(home).getNextStartedActivity().getComponent().getPackageName());

		// The installed-app pages offer Uninstall in their context menu.
		ContextMenuBuilder menu = new ContextMenuBuilder(home);
		// createContextMenu fills the builder through the view's context-menu hooks, without a
		// real long press.
		notes.createContextMenu(menu);
		assertEquals("Uninstall", menu.getItem(0).getTitle().toString());
		// Passing FEATURE_CONTEXT_MENU sends the selection down the context-item path.
		home.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(0));
		assertEquals("package:com.example.notes", shadowOf(home).getNextStartedActivity().getDataString());
	}

	@Test
	public void aPackageBroadcastRebuildsThePages() {
		Home home = start();
		// With no apps installed only the two fixed pages exist; one new app adds a third page,
		// since it fills one page of 16.
		assertEquals(2, pager(home).getAdapter().getCount());
		installApp("com.example.fresh", "Fresh", false);
		// The broadcast goes out through the activity to any receiver Home registered; idle()
		// delivers it.
		home.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.fresh")));
		idle();
		assertEquals(3, pager(home).getAdapter().getCount());
	}

	private static int backgroundWidth(Activity activity) {
		// ShadowPhoneWindow records the drawable set as the window background; its bitmap width
		// tells which image was used.
		ShadowPhoneWindow window = (ShadowPhoneWindow) Shadow.extract(activity.getWindow());
		return ((BitmapDrawable) window.getBackgroundDrawable()).getBitmap().getWidth();
	}

	@Test
	public void wallpaperFollowsTheSetting() {
		// The default is one of the config's wallpapers, read from assets/wallpapers (360 px wide).
		Home home = start();
		assertEquals(360, backgroundWidth(home));

		// "custom" shows the system wallpaper, or main_bg (32 px) when there is none.
		prefs().edit().putString(key(R.string.preferences_launch_wallpaper_key), "custom").commit();
		assertEquals(32, backgroundWidth(start()));

		prefs().edit().putString(key(R.string.preferences_launch_wallpaper_key), "transparent").commit();
		// With the transparent setting, a CameraPreview is the first child of camSurface.
		FrameLayout camera = (FrameLayout) start().findViewById(R.id.camSurface);
		assertTrue(camera.getChildAt(0) instanceof CameraPreview);
	}

	@Test
	public void aMissingWallpaperAssetFallsBackToMainBg() {
		// A value naming no asset file takes the same 32 px main_bg fallback.
		prefs().edit().putString(key(R.string.preferences_launch_wallpaper_key), "gone.png").commit();
		assertEquals(32, backgroundWidth(start()));
	}

	@Test
	public void optionsMenuOpensSettingsStoreAndMail() {
		Home home = start();
		// RoboMenu is Robolectric's Menu implementation, so items can be looked up by id after
		// onCreateOptionsMenu.
		Menu menu = new RoboMenu(home);
		home.onCreateOptionsMenu(menu);
		// Item 4 carries the system settings intent itself.
		assertEquals(android.provider.Settings.ACTION_SETTINGS, menu.findItem(4).getIntent().getAction());

		// clickMenuItem selects the item with that id: 3 is Settings, 5 more apps, 7 feedback and
		// 6 rate.
		shadowOf(home).clickMenuItem(3);
		assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		shadowOf(home).clickMenuItem(5);
		assertEquals("market://search?q=launcher", shadowOf(home).getNextStartedActivity().getDataString());
		shadowOf(home).clickMenuItem(7);
		assertEquals("mailto:support%40example.com?subject=Feedback%20Launcher",
				shadowOf(home).getNextStartedActivity().getDataString());

		// Rate goes to the store, or to its web page when no store app is there.
		String web = "https://play.google.com/store/apps/details?id=com.torsalin.launcher8hd";
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "Browser";
		// Only the web URL resolves. With checkActivities on, starting an intent that nothing
		// resolves throws, so the market link fails and Home falls back to the web page.
		shadowOf(home.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
		shadowOf(home.getApplication()).checkActivities(true);
		shadowOf(home).clickMenuItem(6);
		assertEquals(web, shadowOf(home).getNextStartedActivity().getDataString());
	}

	private void serveLinks() throws IOException {
		// Binds only the loopback address, on a fixed port.
		linksServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		linksServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// The request path is looked up under stubs/links, relative to the working
				// directory; a missing file makes the handler throw before any 200 is sent.
				byte[] body = Files.readAllBytes(new File("stubs/links" + exchange.getRequestURI().getPath()).toPath());
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		linksServer.start();
	}

	private static void waitForPicks() throws InterruptedException {
		waitFor(new TestSupport.Condition() {
			@Override
			public boolean holds() {
				// Reads Home's private static URL array; the wait ends only when the loaded flag
				// is set and the array's last slot is filled.
				String[] urls = ReflectionHelpers.getStaticField(Home.class, "moreAppUrls");
				return Home.moreAppsLoaded && urls != null && urls[urls.length - 1] != null;
			}
		});
	}

	/** Taps "Our Picks" once the links list is loaded and gives the titles of the panel's rows. */
	private static List<String> openOurPicks(Home home) throws InterruptedException {
		waitForPicks();
		// Shows page 1, where the Our Picks tile is, and lets the pager lay it out before the
		// search.
		pager(home).setCurrentItem(1);
		idle();
		findText(pager(home), "Our Picks").performClick();
		RelativeLayout parent = (RelativeLayout) home.findViewById(R.id.parentcontainer);
		// The panel is the last child added to parentcontainer: a header first, then a ScrollView
		// whose single child holds one row per link.
		LinearLayout panel = (LinearLayout) parent.getChildAt(parent.getChildCount() - 1);
		ViewGroup rows = (ViewGroup) ((ScrollView) panel.getChildAt(1)).getChildAt(0);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			RelativeLayout row = (RelativeLayout) rows.getChildAt(i);
			// Every row's icon must already be set; child 4 of each row is its title.
			assertNotNull(((android.widget.ImageView) row.getChildAt(0)).getDrawable());
			titles.add(((TextView) row.getChildAt(4)).getText().toString());
		}
		return titles;
	}

	@Test
	public void ourPicksShowsTheLinksAndClosesWithXAndBack() throws Exception {
		serveLinks();
		Home home = start();
		assertEquals(Arrays.asList("Calculator Plus", "Notes Pad"), openOurPicks(home));
		RelativeLayout parent = (RelativeLayout) home.findViewById(R.id.parentcontainer);
		LinearLayout panel = (LinearLayout) parent.getChildAt(parent.getChildCount() - 1);
		ViewGroup rows = (ViewGroup) ((ScrollView) panel.getChildAt(1)).getChildAt(0);

		// Tapping a row opens that link's store page.
		rows.getChildAt(0).performClick();
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("market://details?id=com.example.calculator", open.getDataString());

		// The X in the header closes the panel; so does Back.
		((ViewGroup) panel.getChildAt(0)).getChildAt(1).performClick();
		// moreAppsShown is static, so the panel's state can be read, and showMoreApps can reopen
		// it without the tile.
		assertFalse(Home.moreAppsShown);
		Home.showMoreApps();
		assertTrue(Home.moreAppsShown);
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(Home.moreAppsShown);
	}

	@Test
	public void ourPicksTakesTheSimCountrysListOrGlobal() throws Exception {
		serveLinks();
		TelephonyManager telephony = (TelephonyManager) context().getSystemService(android.content.Context.TELEPHONY_SERVICE);
		// The SIM network country picks that country's list from the stub; "us" has one entry.
		shadowOf(telephony).setNetworkCountryIso("us");
		assertEquals(Collections.singletonList("Weather Now"), openOurPicks(start()));

		// A country with no list of its own gets "global".
		ReflectionHelpers.setStaticField(Home.class, "apps", null);
		// With apps cleared above, the next start reloads the links, and a country with no list of
		// its own gets the global one.
		shadowOf(telephony).setNetworkCountryIso("fr");
		assertEquals(Arrays.asList("Calculator Plus", "Notes Pad"), openOurPicks(start()));
	}

	/** Geocodes every location to an address in the US. */
	@Implements(Geocoder.class)
	public static class UsGeocoder {
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// Every coordinate maps to one address with the country code US.
			Address address = new Address(Locale.US);
			address.setCountryCode("US");
			return Collections.singletonList(address);
		}
	}

	@Test
	@Config(shadows = UsGeocoder.class)
	public void withoutSimCountryALocationGivesTheCountryAndReloadsPicks() throws Exception {
		serveLinks();
		final Home home = start();
		// No SIM country is set, so the country code starts empty.
		assertEquals("", home.countryCode);
		// Waits for the first, global load so that the reload the location causes is a second one.
		waitForPicks();

		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(40.7);
		location.setLongitude(-74.0);
		location.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) context().getSystemService(android.content.Context.LOCATION_SERVICE);
		// simulateLocation hands the fix to the GPS listeners; the shadowed geocoder then gives
		// US, which replaces the empty code and changes the picks list.
		shadowOf(manager).simulateLocation(location);
		waitFor(new TestSupport.Condition() {
			@Override
			public boolean holds() {
				return "US".equals(home.countryCode);
			}
		});
		assertEquals("US", home.countryCode);
		assertEquals(Collections.singletonList("Weather Now"), openOurPicks(home));
	}
}
