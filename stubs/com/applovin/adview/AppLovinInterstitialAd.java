// Stand-in for the AppLovin ad SDK, which can't be had here: interstitials.
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinSdk;

/** The dialog it creates never has an ad ready and shows nothing. */
public class AppLovinInterstitialAd {

	public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
		return new AppLovinInterstitialAdDialog() {
			@Override
			public boolean isAdReadyToDisplay() {
				return false;
			}

			@Override
			public void show() {
			}
		};
	}
}
