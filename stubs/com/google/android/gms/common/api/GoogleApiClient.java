/*
 * Keeps each client's listeners, added APIs and signed-in account, which Plus reads back through
 * getAccountName; getToken is unaffected by which scopes a client asks for.
 */
package com.google.android.gms.common.api;

import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient, as used by
 * com.melnotro.sdk.android.model.signup.GoogleSignup. connect() calls its listeners back at once:
 * onConnected when a Google account is on the device (GoogleAuthUtil.setDeviceAccount), the client
 * then reporting that account; otherwise onConnectionFailed with SIGN_IN_REQUIRED and an
 * account-chooser intent as the resolution.
 */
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
	private final List<OnConnectionFailedListener> failedListeners;
	private final List<Api> apis;
	private boolean connecting;
	private boolean connected;
	private String accountName;

	private GoogleApiClient(Builder builder) {
		context = builder.context;
		callbacks = new ArrayList<ConnectionCallbacks>(builder.callbacks);
		failedListeners = new ArrayList<OnConnectionFailedListener>(builder.failedListeners);
		apis = new ArrayList<Api>(builder.apis);
	}

	public void connect() {
		if (connected || connecting) {
			return;
		}
		// connecting is cleared before connect() returns, so callers always see isConnecting()
		// give false here, while the real client reports true until the connection completes.
		connecting = true;
		String account = GoogleAuthUtil.getDeviceAccount();
		connecting = false;
		if (account != null) {
			connected = true;
			accountName = account;
			for (ConnectionCallbacks callback : callbacks) {
				callback.onConnected(null);
			}
		} else {
			PendingIntent chooser = PendingIntent.getActivity(context, 0,
					AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, null, null, null, null),
					PendingIntent.FLAG_IMMUTABLE);
			ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, chooser);
			for (OnConnectionFailedListener listener : failedListeners) {
				listener.onConnectionFailed(result);
			}
		}
	}

	public void disconnect() {
		connected = false;
		accountName = null;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isConnecting() {
		return connecting;
	}

	/** The account the connected client signed in with, null once cleared; for the API given. */
	public String getAccountName(Api api) {
		if (!apis.contains(api)) {
			throw new IllegalArgumentException("API not added to this client: " + api);
		}
		if (!connected) {
			throw new IllegalStateException("GoogleApiClient is not connected");
		}
		return accountName;
	}

	/** Forgets the account the client signed in with, until it connects again. */
	public void clearAccount(Api api) {
		getAccountName(api);
		accountName = null;
	}

	public static class Builder {
		private final Context context;
		private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();
		private final List<Api> apis = new ArrayList<Api>();

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
			callbacks.add(callback);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			failedListeners.add(listener);
			return this;
		}

		public Builder addApi(Api api) {
			apis.add(api);
			return this;
		}

		/**
		 * This stub drops the scope, while the real builder asks the user to grant it at sign-in.
		 */
		public Builder addScope(Scope scope) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}
}
