// Stand-in for the AppLovin ad SDK, which can't be had here: the SDK instance.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {

	public static AppLovinSdk getInstance(String key, AppLovinSdkSettings settings, Context context) {
		return new AppLovinSdk();
	}
}
