// Stand-in for the AppLovin ad SDK, which can't be had here: an interstitial dialog.
package com.applovin.adview;

public interface AppLovinInterstitialAdDialog {
	boolean isAdReadyToDisplay();

	void show();
}
