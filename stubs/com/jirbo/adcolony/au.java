// Stand-in for the AdColony video ad SDK, which can't be had here: a video ad; none is ever ready.
package com.jirbo.adcolony;

/** The short-named video ad as the app calls it: a() tells whether an ad is ready, e() shows it. */
public class au {

	public boolean a() {
		return false;
	}

	public void e() {
	}
}
