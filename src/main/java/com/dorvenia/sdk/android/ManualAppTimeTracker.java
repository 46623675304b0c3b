/*
 * Developer-driven app time tracking: start and stop are forwarded to the process-wide
 * AppTimeHandler, which passes the client only on start.
 */
package com.dorvenia.sdk.android;

/**
 * App time tracking that the developer drives through DorveniaApiClient's startAppTime and
 * stopAppTime. The timing itself is done by the shared AppTimeHandler.
 */
class ManualAppTimeTracker {

	private DorveniaApiClient mDorvenia;

	ManualAppTimeTracker(DorveniaApiClient dorvenia) {
		mDorvenia = dorvenia;
	}

	void startAppTime() {
		DorveniaApiClient.logDebug("ManualAppTimeTracker: startAppTime");
		AppTimeHandler.getInstance().startTimer(mDorvenia);
	}

	void stopAppTime() {
		DorveniaApiClient.logDebug("ManualAppTimeTracker: stopAppTime");
		// stopTimer takes no client, so it stops the one shared timer, whichever client started
		// it.
		AppTimeHandler.getInstance().stopTimer();
	}
}
