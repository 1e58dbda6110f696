// Stand-in for the StartApp ad SDK, which can't be had here: the splash screen's settings.
package com.startapp.android.publish.splash;

/** Takes the splash settings; the stand-in shows no splash. */
public class SplashConfig {
	public enum Theme { OCEAN }

	public enum Orientation { PORTRAIT }

	public SplashConfig setTheme(Theme theme) {
		return this;
	}

	public SplashConfig setAppName(String appName) {
		return this;
	}

	public SplashConfig setLogo(int logo) {
		return this;
	}

	public SplashConfig setOrientation(Orientation orientation) {
		return this;
	}
}
