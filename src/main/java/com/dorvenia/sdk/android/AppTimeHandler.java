/*
 * Runs a background looper thread that meters app time for one tracking session at a time.
 * startTimer stores the client and a start time, asks canConsume, and on success schedules a tick
 * for one minute later. Each tick that finds the activity focused reports 60 seconds, resets the
 * start time and schedules the next tick. stopTimer cancels pending ticks, reports the seconds
 * since the last start or tick, and clears the client. mDorvenia and mStartTime are written from
 * callers, listener callbacks and the looper thread.
 */
package com.dorvenia.sdk.android;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * Singleton thread that reports app time on its own looper. Only one tracking session is held at a
 * time, in mDorvenia and mStartTime.
 */
class AppTimeHandler extends HandlerThread {
	
	/**
	 * Tick period in milliseconds: 60000 ms is the 60 seconds that each tick reports.
	 */
	private static final int CONSUME_INTERVAL = 60000;
	
	private static final int MSG_TRACK_CONSUME = 101;
	
	/**
	 * Created when the class is first used, so the looper thread starts then.
	 */
	private static final AppTimeHandler mAppTimeHandler = new AppTimeHandler();
	
	private Handler mHandler;
	
	private DorveniaApiClient mDorvenia;
	
	private long mStartTime;
	
	private AppTimeHandler() {
		super("AppTimeTracker");
		// start() must come before getLooper(), which blocks until the thread's looper exists;
		// handleMessage therefore runs on the AppTimeTracker thread.
		start();
		mHandler = new MyHandler(getLooper());
	}
	
	static AppTimeHandler getInstance() {
		return mAppTimeHandler;
	}
	
	/**
	 * Does nothing when no session is held; the listener ends the session for the two response
	 * codes it checks.
	 */
	private void reportConsume(int timeConsumed) {
		if(mDorvenia != null) {
			mDorvenia.consume(DorveniaApiClient.PRODUCT_APPTIME, timeConsumed, new DorveniaApiClient.OnConsumeListener() {
				@Override
				public void onConsumeFinished(DorveniaResult result) {
					DorveniaApiClient.logDebug("AppTimeHandler: consume onConsumeFinished result: " + result);
					// stop tracking when the server rejects the consume request
					if (result.getResponse() == 1002 || result.getResponse() == 1003) {
						mHandler.removeMessages(MSG_TRACK_CONSUME);
						mDorvenia = null;
					}
				}
			});	
		}
	}
	
	void startTimer(DorveniaApiClient dorvenia) {
		DorveniaApiClient.logDebug("AppTimeHandler: startTimer");
		if(dorvenia == null) {
			DorveniaApiClient.logDebug("AppTimeHandler: startTimer...bailing out as Dorvenia is null");
		}
		else {
			mDorvenia = dorvenia;
			// Set before canConsume answers, so stopTimer measures from this call even when no
			// tick was ever scheduled.
			mStartTime = System.currentTimeMillis();
			mDorvenia.canConsume(DorveniaApiClient.PRODUCT_APPTIME, new DorveniaApiClient.OnConsumeListener() {
				@Override
				public void onConsumeFinished(DorveniaResult result) {
					DorveniaApiClient.logDebug("canConsume onConsumeFinished result:" + result);
					if(result.isSuccess()) {
						DorveniaApiClient.logDebug("FTIME start: " + mStartTime);
						// Removing first keeps at most one pending tick when startTimer is called
						// again.
						mHandler.removeMessages(MSG_TRACK_CONSUME);
						mHandler.sendEmptyMessageDelayed(MSG_TRACK_CONSUME, CONSUME_INTERVAL);
					}
				}
			});
		}
	}
	
	void stopTimer() {
		DorveniaApiClient.logDebug("AppTimeHandler: stopTimer");
		mHandler.removeMessages(MSG_TRACK_CONSUME);
		if(mStartTime != 0) {
			long endTime = System.currentTimeMillis();
			DorveniaApiClient.logDebug("FTIME end: " + endTime);
			// Seconds are truncated: a start at 10000 ms and an end at 95500 ms give 85.
			int timeConsumed = (int) ((endTime - mStartTime) / 1000);
			DorveniaApiClient.logDebug("FTIME timeconsumed: " + timeConsumed);
			reportConsume(timeConsumed);
		}
		mDorvenia = null;
	}
	
	private class MyHandler extends Handler {
		MyHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_TRACK_CONSUME:
				if(mDorvenia.mActivity != null) {
					DorveniaApiClient.logDebug("AppTimeHandler: has window focus: " + mDorvenia.mActivity.hasWindowFocus());
					if(mDorvenia.mActivity.hasWindowFocus()) {
						// Restarting the clock means a pause 20 s after a tick reports only 20 s.
						mStartTime = System.currentTimeMillis();
						reportConsume(60);
						mHandler.removeMessages(MSG_TRACK_CONSUME);
						sendEmptyMessageDelayed(MSG_TRACK_CONSUME, CONSUME_INTERVAL);
					}
					else {
						// Losing focus ends the session like a pause: a final partial report, then
						// the client is cleared.
						stopTimer();
					}	
				}
				break;
			}
		}
	}
}
