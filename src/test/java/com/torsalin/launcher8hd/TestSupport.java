/*
 * Static helpers shared by the Robolectric tests: the application context, its "gogonea"
 * preferences file, string keys read from resources, launcher apps added to the package manager, a
 * depth-first search for a TextView by its text, and main-looper draining. waitFor polls a
 * condition while idling the main looper, so work that background threads post there can run
 * between checks.
 */
package com.torsalin.launcher8hd;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** What the tests share: the app's preferences file, installed apps, views by text, waiting. */
public final class TestSupport {

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	public static SharedPreferences prefs() {
		// Tests read and write settings through this named private file.
		return context().getSharedPreferences("gogonea", Context.MODE_PRIVATE);
	}

	public static String key(int id) {
		return context().getString(id);
	}

	/** Installs an app with a launcher activity, as the package manager lists it. */
	public static void installApp(String packageName, String label, boolean system) {
		ResolveInfo info = new ResolveInfo();
		info.nonLocalizedLabel = label;
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Main";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = packageName;
		// FLAG_SYSTEM marks the app as a system app; HomeTest expects such an app to refuse
		// uninstall.
		info.activityInfo.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		// The same ResolveInfo is registered for the plain launcher query and for the query
		// limited to this package, so both kinds of lookup find the app.
		shadowOf(context().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
		shadowOf(context().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), info);
		PackageInfo pkg = new PackageInfo();
		pkg.packageName = packageName;
		pkg.applicationInfo = info.activityInfo.applicationInfo;
		// installPackage also makes the package known by name to the package manager.
		shadowOf(context().getPackageManager()).installPackage(pkg);
	}

	public static TextView findText(View view, String text) {
		// contentEquals compares text whatever CharSequence type the view holds. The search goes
		// depth-first, so the first match in child order wins, and null means nothing matched.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = findText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Runs the main looper until the condition holds, letting background threads post to it. */
	public static void waitFor(Condition condition) throws InterruptedException {
		// At most 200 rounds of 25 ms, about five seconds. The loop stops early once the condition
		// holds, and returns without failing if it never does, so the caller's own assertion
		// reports the failure.
		for (int i = 0; i < 200 && !condition.holds(); i++) {
			Thread.sleep(25);
			idle();
		}
		// A last idle runs anything posted after the final check.
		idle();
	}

	public static void idle() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		looper.idle();
	}

	public interface Condition {
		boolean holds();
	}

	private TestSupport() {
	}
}
