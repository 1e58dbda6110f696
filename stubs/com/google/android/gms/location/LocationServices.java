// Replacement for Google Play services' fused location, which is not served here: it hands the
// work on to Android's own LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {
	public static final Object API = new Object();
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	public static class FusedLocationProviderApi {

		/**
		 * Asks LocationManager for updates at the request's interval, from GPS for high accuracy
		 * and from the network otherwise, until the client disconnects.
		 */
		public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
			// No check that the client is connected, unlike Play services, which throws
			// IllegalStateException until it is.
			final LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
			String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
					? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
			final android.location.LocationListener updates = new android.location.LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					listener.onLocationChanged(location);
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
				}
			};
			manager.requestLocationUpdates(provider, request.interval, 0, updates, Looper.getMainLooper());
			client.addStopAction(new Runnable() {
				@Override
				public void run() {
					manager.removeUpdates(updates);
				}
			});
		}
	}
}
