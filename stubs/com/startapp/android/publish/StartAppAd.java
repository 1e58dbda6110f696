// Stand-in for the StartApp ad SDK, which can't be had here: interstitial, slider and splash ads.
package com.startapp.android.publish;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.startapp.android.publish.model.AdPreferences;
import com.startapp.android.publish.splash.SplashConfig;
import com.startapp.android.publish.splash.SplashHideListener;

/** No ad is ever ready or shown, and nothing is sent. */
public class StartAppAd extends Ad {

	public StartAppAd(Context context) {
	}

	public static void init(Context context, String developerId, String appId) {
	}

	public static void showSlider(Activity activity) {
	}

	/** Shows no splash and reports it hidden at once. */
	public static void showSplash(Activity activity, Bundle savedInstanceState, SplashConfig config,
			AdPreferences preferences, SplashHideListener listener) {
		if (listener != null) {
			listener.splashHidden();
		}
	}

	public void loadAd(AdEventListener listener) {
		// Fails before loadAd returns; the real SDK reports after loading.
		listener.onFailedToReceiveAd(this);
	}

	public boolean showAd() {
		return false;
	}

	public boolean isReady() {
		return false;
	}
}
