// Stand-in for the StartApp ad SDK, which can't be had here: the listener told when the splash is hidden.
package com.startapp.android.publish.splash;

public interface SplashHideListener {
	void splashHidden();
}
