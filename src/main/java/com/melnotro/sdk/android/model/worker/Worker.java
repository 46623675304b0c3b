/*
 * Runs consume-event flushes on a dedicated background looper thread instead of the caller's
 * thread. syncConsumeEvents queues at most one delayed message per plan type, carrying the
 * configured retry count in arg1; the handler flushes usage events and, on an exception, re-queues
 * itself with one fewer retry after the configured interval until the count reaches zero.
 */
package com.melnotro.sdk.android.model.worker;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.melnotro.config.Config;
import com.melnotro.config.ConfigHandler;
import com.melnotro.sdk.android.Log;
import com.melnotro.sdk.android.model.ApplicationModel;
import com.melnotro.sdk.android.util.AnalyticsHandler;

/**
 * Independent Worker thread to handle asynch tasks.
 */
public class Worker extends HandlerThread {


	private static final String TAG = "Dorvenia-SDK/" + Worker.class.getSimpleName();
	public static final int MSG_SYNC_CONSUME_EVENTS_FREE = 3301;
	public static final int MSG_SYNC_CONSUME_EVENTS_PAID = 3302;

	private Handler mHandler;

	public Worker(String name, ApplicationModel appModel) {
		super(name);
		// start() must come before getLooper(), because the looper exists only once the thread
		// runs; the handler built next is then bound to this worker thread.
		start();

		mHandler = new MyHandler(getLooper(), appModel);
	}

	public void syncConsumeEvents(int delaySeconds, boolean isFreePlanEvent) {
		Log.d(TAG, "syncConsumeEvents, delaySeconds: " + delaySeconds);
		
		Config.ConsumePing consumePing;
		int msgType;
		if (isFreePlanEvent) {
			consumePing = ConfigHandler.getConfig().getAppSDK().getSlowConsumePingConfig();
			msgType = MSG_SYNC_CONSUME_EVENTS_FREE;
		} else {
			consumePing = ConfigHandler.getConfig().getAppSDK().getFastConsumePingConfig();
			msgType = MSG_SYNC_CONSUME_EVENTS_PAID;
		}
		
		// If a message of this type is already pending, a flush is already scheduled, so the call
		// is dropped and its new delay is ignored.
		if (!mHandler.hasMessages(msgType)) {
			Message msg = mHandler.obtainMessage(msgType, consumePing.getRetryCount(), 0, null);
			
			//Add event to update the server later on. 
			boolean isQueued = mHandler.sendMessageDelayed(msg, delaySeconds * 1000);
			// sendMessageDelayed returns false when the message cannot be queued, usually because
			// the looper is quitting, so that flush is lost and only logged.
			if (!isQueued) {
				Log.e(TAG, "Somthing is not right, worker msg did not get queued for processing");
				AnalyticsHandler.logEvent(AnalyticsHandler.ERROR_CONSUME_WORKER_MSG_NOT_QUEUED);
			}
		}
	}

	private static class MyHandler extends Handler {
		private ApplicationModel mAppModel;

		MyHandler(Looper looper, ApplicationModel appModel) {
			super(looper);
			mAppModel = appModel;
		}

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case MSG_SYNC_CONSUME_EVENTS_FREE:
					{
						int retryCount = msg.arg1;
						Config.ConsumePing consumePing = ConfigHandler.getConfig().getAppSDK().getSlowConsumePingConfig();
						try {
							mAppModel.getUsageModel().flushConsumeEvents(true);
						} catch (Exception e) {
							Log.wtf(TAG, e);
							// Example: arg1 of 2 gives retries carrying 1 then 0; a failure
							// carrying 0 stops retrying.
							if (retryCount > 0) {
								retryCount--;
								Message newMsg = obtainMessage(MSG_SYNC_CONSUME_EVENTS_FREE, retryCount, 0, null);
								// Clears any flush queued meanwhile by syncConsumeEvents, so only
								// this retry stays pending.
								removeMessages(MSG_SYNC_CONSUME_EVENTS_FREE);
								sendMessageDelayed(newMsg, consumePing.getRetryInterval() * 1000);
							}
						}
					}
					break;
				case MSG_SYNC_CONSUME_EVENTS_PAID:
					{
						int retryCount = msg.arg1;
						Config.ConsumePing consumePing = ConfigHandler.getConfig().getAppSDK().getFastConsumePingConfig();
						try {
							// Same retry handling as the free branch, using the fast ping config.
							mAppModel.getUsageModel().flushConsumeEvents(false);
						} catch (Exception e) {
							Log.wtf(TAG, e);
							if (retryCount > 0) {
								retryCount--;
								Message newMsg = obtainMessage(MSG_SYNC_CONSUME_EVENTS_PAID, retryCount, 0, null);
								removeMessages(MSG_SYNC_CONSUME_EVENTS_PAID);
								sendMessageDelayed(newMsg, consumePing.getRetryInterval() * 1000);
							}
						}
					}
					break;
			}
		}
		
	}
}
