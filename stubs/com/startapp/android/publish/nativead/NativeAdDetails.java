// Stand-in for the StartApp ad SDK, which can't be had here: one native ad; none is ever received.
package com.startapp.android.publish.nativead;

import android.content.Context;
import android.graphics.Bitmap;

public interface NativeAdDetails {
	String getTitle();

	Bitmap getImageBitmap();

	void sendImpression(Context context);

	void sendClick(Context context);
}
