// Stand-in for com.google.android.gms.common.api.GoogleApiClient of Google Play services (served only as AARs).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

/**
 * A client of Google Play services. Play services are not on this device, so connect() always
 * fails with SERVICE_MISSING and no resolution, and the client never becomes connected.
 */
public class GoogleApiClient {
	private final OnConnectionFailedListener onConnectionFailedListener;

	private GoogleApiClient(OnConnectionFailedListener onConnectionFailedListener) {
		this.onConnectionFailedListener = onConnectionFailedListener;
	}

	/**
	 * Reports the failure to the listener at once, on the calling thread.
	 */
	public void connect() {
		onConnectionFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING, null));
	}

	public boolean isConnected() {
		return false;
	}

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final OnConnectionFailedListener onConnectionFailedListener;

		/**
		 * The context and the connection callbacks are not used: the client never connects.
		 */
		public Builder(Context context, ConnectionCallbacks connectedListener, OnConnectionFailedListener connectionFailedListener) {
			this.onConnectionFailedListener = connectionFailedListener;
		}

		/**
		 * No API can be reached here, so the API is not kept.
		 */
		public Builder addApi(Api api) {
			return this;
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(onConnectionFailedListener);
		}
	}
}
