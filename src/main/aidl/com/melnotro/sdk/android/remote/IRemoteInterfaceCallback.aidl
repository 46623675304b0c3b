package com.melnotro.sdk.android.remote;

oneway interface IRemoteInterfaceCallback {
	void onComplete(int resultCode, String message, String data);
}
