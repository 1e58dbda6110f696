// Stand-in for the MobileCore ad SDK, which can't be had here: interstitials.
package com.ironsource.mobilcore;

import android.app.Activity;

/** No interstitial is ever ready or shown. */
public class MobileCore {
	public enum LOG_TYPE { PRODUCTION }

	public enum AD_UNITS { INTERSTITIAL }

	public static void init(Activity activity, String key, LOG_TYPE logType, AD_UNITS... units) {
	}

	public static void showInterstitial(Activity activity, Object callback) {
	}

	public static boolean isInterstitialReady() {
		return false;
	}
}
