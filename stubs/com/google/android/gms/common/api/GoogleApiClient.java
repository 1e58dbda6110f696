// Replacement for Google Play services' API client, which is not served here. It needs no
// service: connect() reports the client connected, and disconnect() stops the work that the
// APIs started through it (the location updates of LocationServices).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private final Context context;
	private final List<ConnectionCallbacks> callbacks;
	private final List<Runnable> stopActions = new ArrayList<Runnable>();

	private GoogleApiClient(Builder builder) {
		context = builder.context;
		callbacks = builder.callbacks;
	}

	public Context getContext() {
		return context;
	}

	/** The action runs on the next disconnect(). */
	public void addStopAction(Runnable action) {
		stopActions.add(action);
	}

	public void connect() {
		for (ConnectionCallbacks c : callbacks) {
			// Called at once, inside connect(), unlike Play services, which connects
			// asynchronously and calls back later.
			c.onConnected(null);
		}
	}

	public void disconnect() {
		for (Runnable action : stopActions) {
			action.run();
		}
		stopActions.clear();
	}

	public static class Builder {
		private final Context context;
		private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addApi(Object api) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
			callbacks.add(callback);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}
}
