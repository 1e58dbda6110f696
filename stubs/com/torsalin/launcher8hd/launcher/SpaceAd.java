// Stand-in for the SpaceAd house-ad screen, which is not part of this code: it closes at once.
package com.torsalin.launcher8hd.launcher;

import android.app.Activity;
import android.os.Bundle;

public class SpaceAd extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
