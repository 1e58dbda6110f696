// Stand-in for the StartApp ad SDK, which can't be had here: native ads.
package com.startapp.android.publish.nativead;

import android.content.Context;

import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;

import java.util.ArrayList;

/** No native ad is ever received. */
public class StartAppNativeAd extends Ad {
	private final ArrayList<NativeAdDetails> nativeAds = new ArrayList<NativeAdDetails>();

	public StartAppNativeAd(Context context) {
	}

	public void loadAd(NativeAdPreferences preferences, AdEventListener listener) {
		// Fails at once; the real load is asynchronous.
		listener.onFailedToReceiveAd(this);
	}

	public ArrayList<NativeAdDetails> getNativeAds() {
		return nativeAds;
	}
}
