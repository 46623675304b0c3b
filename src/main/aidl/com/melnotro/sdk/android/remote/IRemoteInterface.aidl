package com.melnotro.sdk.android.remote;

import com.melnotro.sdk.android.remote.IRemoteInterfaceCallback;

interface IRemoteInterface {
	void appAuth(String appKeyDigest, String payload, String packageName, IRemoteInterfaceCallback callback);

	boolean isPlanSubscribed(String appKeyDigest, String productId);

	boolean isFreePlanSubscribed(String appKeyDigest, String productId);

	void canConsume(String appKeyDigest, String productId, int units, IRemoteInterfaceCallback callback);

	void consume(String appKeyDigest, String productId, int units, IRemoteInterfaceCallback callback);

	void procure(String appKeyDigest, String productId, int units, IRemoteInterfaceCallback callback);
}
