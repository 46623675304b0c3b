// Stands in for the Dorvenia companion app (package com.dorvenia.app.mgmt): the bound service
// that apps reach through the AIDL IRemoteInterface when the companion app is installed. It
// answers every call through the in-process MelnotroController, as the companion app serves its
// signed-in user. Running in the SDK's own process, it shares MelnotroFactory's controller (and its
// session) with the client and with WelcomeAppActivity, so the client's guest wrap-up after a
// successful companion init also ends the companion user's session: after it, that user signs in
// again, as on a device the companion, another app, would still be signed in.
package com.dorvenia.app.mgmt;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.melnotro.sdk.android.Log;
import com.melnotro.sdk.android.controller.MelnotroController;
import com.melnotro.sdk.android.controller.MelnotroException;
import com.melnotro.sdk.android.controller.MelnotroFactory;
import com.melnotro.sdk.android.model.data.AppAuthResponse;
import com.melnotro.sdk.android.remote.IRemoteInterface;
import com.melnotro.sdk.android.remote.IRemoteInterfaceCallback;

public class RemoteService extends Service {

	private static final String TAG = "Dorvenia-App/" + RemoteService.class.getSimpleName();

	private interface Call {
		/** Returns the callback data. */
		String run(MelnotroController controller) throws MelnotroException;
	}

	private final IRemoteInterface.Stub mBinder = new IRemoteInterface.Stub() {

		@Override
		public void appAuth(final String appKeyDigest, final String payload, final String packageName,
				IRemoteInterfaceCallback callback) {
			// The backend's signature travels back as the callback data, for the caller to verify.
			answer(callback, new Call() {
				@Override
				public String run(MelnotroController controller) throws MelnotroException {
					AppAuthResponse response = controller.appAuth(appKeyDigest, payload, packageName, null);
					return response.getSignature();
				}
			});
		}

		@Override
		public boolean isPlanSubscribed(String appKeyDigest, String productId) throws RemoteException {
			try {
				return controller().isPlanSubscribed(appKeyDigest, productId);
			} catch (MelnotroException e) {
				throw new RemoteException(e.getErrorCode() + ": " + e.getMessage());
			}
		}

		@Override
		public boolean isFreePlanSubscribed(String appKeyDigest, String productId) throws RemoteException {
			try {
				return controller().isFreePlanSubscribed(appKeyDigest, productId);
			} catch (MelnotroException e) {
				throw new RemoteException(e.getErrorCode() + ": " + e.getMessage());
			}
		}

		@Override
		public void canConsume(final String appKeyDigest, final String productId, final int units,
				IRemoteInterfaceCallback callback) {
			answer(callback, new Call() {
				@Override
				public String run(MelnotroController controller) throws MelnotroException {
					controller.canConsume(appKeyDigest, productId, units);
					return null;
				}
			});
		}

		@Override
		public void consume(final String appKeyDigest, final String productId, final int units,
				IRemoteInterfaceCallback callback) {
			answer(callback, new Call() {
				@Override
				public String run(MelnotroController controller) throws MelnotroException {
					controller.consume(appKeyDigest, productId, units);
					return null;
				}
			});
		}

		@Override
		public void procure(final String appKeyDigest, final String productId, final int units,
				IRemoteInterfaceCallback callback) {
			answer(callback, new Call() {
				@Override
				public String run(MelnotroController controller) throws MelnotroException {
					controller.procure(appKeyDigest, productId, units);
					return null;
				}
			});
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private MelnotroController controller() {
		return MelnotroFactory.createInstance(this);
	}

	/**
	 * Runs the call off the caller's thread, as a binder thread would, and reports 0 with the
	 * call's data or the MelnotroException's code and message.
	 */
	private void answer(final IRemoteInterfaceCallback callback, final Call call) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int code = 0;
				String message = "Success";
				String data = null;
				try {
					data = call.run(controller());
				} catch (MelnotroException e) {
					code = e.getErrorCode();
					message = e.getMessage();
				}
				try {
					callback.onComplete(code, message, data);
				} catch (RemoteException e) {
					Log.wtf(TAG, e);
				}
			}
		}).start();
	}
}
