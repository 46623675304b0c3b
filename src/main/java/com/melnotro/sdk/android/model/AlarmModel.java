package com.melnotro.sdk.android.model;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.melnotro.sdk.android.Log;
import com.dorvenia.sdk.android.DorveniaReceiver;

/**
 * Schedules a repeating broadcast to DorveniaReceiver that flushes consume events. The alarm is
 * registered as soon as the object is built.
 */
public class AlarmModel {
	
	private static final String TAG = "Dorvenia-SDK/" + AlarmModel.class.getSimpleName();

	private ApplicationModel mAppModel;
	/**
	 * 3 * 60 * 60 * 1000 = 10,800,000 ms, which is three hours.
	 */
	private static final long INTERVAL = 3*60*60*1000L;  // every 3 hours

	private PendingIntent alarmIntent;
	
	public AlarmModel(ApplicationModel aAppModel) {
		mAppModel = aAppModel;
		register();
	}
	
	void register() {
		Context context = mAppModel.getApplicationContext();
		AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    	    
	    //------------------------register alarm for flushing consume events
	    Intent intent = new Intent(context, DorveniaReceiver.class);
	    // The same request code and target intent resolve to the same PendingIntent, so
	    // registering again replaces the alarm instead of adding a second one.
	    alarmIntent = PendingIntent.getBroadcast(context, 754326, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    
	    // ELAPSED_REALTIME counts from boot and does not wake the device. The first trigger is
	    // INTERVAL after now.
	    if (alarmIntent != null) {
	    	// Set the alarm to fire at approximately 3 hours (every 3 hours)
	    	alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME,
	    			SystemClock.elapsedRealtime() + INTERVAL,
	    			INTERVAL, alarmIntent);
	    
	    	Log.d(TAG, "Cool, Alarm registerd for flushing consume events");
	    }
	    else {
	    	Log.d(TAG, "Oops, already the alarm event exists");
	    }
	}
	
	/**
	 * Call only while an alarm is registered, because alarmIntent is null after this runs.
	 */
	void unregister() {
		Context context = mAppModel.getApplicationContext();
		AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmMgr.cancel(alarmIntent);
		alarmIntent.cancel();
		alarmIntent = null;
	}

}
