/*
 * Shows a dialog-style lock screen built from the errorCode and lockCode extras and the resource
 * ids in LockHandler's LockData. Close sends the user to the home screen; Resolve logs an event
 * and runs the data's action listener. An analytics session opens in onStart and ends in onStop.
 * onStop also finishes, so leaving the screen in any way ends the activity. mapParams is filled in
 * onCreate before onStart logs with it.
 */
package com.dorvenia.sdk.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.melnotro.sdk.android.util.AnalyticsHandler;
import com.melnotro.sdk.android.util.UXUtil;

import java.util.HashMap;
import java.util.Map;

public class LockActivity extends Activity {

	private TextView mTxtMsg;
	/**
	 * Stays null without extras, and is then passed as null to getLockData.
	 */
	private LockHandler.LOCK_TYPE mLockType;
	/**
	 * Stays 0 without extras and is still logged and shown as the code.
	 */
	private int mErrorCode;
	private static final String TAG = "Dorvenia-SDK/" + LockActivity.class.getSimpleName();
	/**
	 * Filled once in onCreate and sent with every analytics event.
	 */
	Map<String, String> mapParams = new HashMap<String, String>();
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dorvenia_dialog_activity_layout);
		TextView tv = (TextView)findViewById(R.id.txtTitle);
		tv.setText(R.string.dorvenia_locked_title);
		
		Bundle b = getIntent().getExtras();
		if(b == null) {
			Log.e(TAG, "Oops, missing arguments");
		}
		else {
			// Expects an Integer under errorCode and a LOCK_TYPE constant name under lockCode;
			// valueOf throws IllegalArgumentException for any other name.
			mErrorCode = (Integer) b.get("errorCode");
			mLockType = LockHandler.LOCK_TYPE.valueOf((String) b.get("lockCode"));
		}
		
		mTxtMsg = (TextView) findViewById(R.id.txtMsg);
		
		mapParams.put(AnalyticsHandler.SDK_LOCK_CODE, String.valueOf(mErrorCode));
		if(mLockType != null) {
			mapParams.put(AnalyticsHandler.SDK_LOCK_TYPE, mLockType.toString());
		}
		final LockHandler.LockData data = LockHandler.getLockData(this, mLockType);
		
		StringBuilder msgBuilder = new StringBuilder();
		
		// getString throws for an unknown id; the catch leaves a partial or empty message.
		try {
			// Ids of 0 or less mean no prefix; otherwise the text reads "prefix message (code:
			// 7)".
			if(data.prefixMsgId > 0) {
				msgBuilder.append(getResources().getString(data.prefixMsgId)).append(" ");
			}
			msgBuilder.append(getResources().getString(data.errorMsgId)).append(" (code: ").append(mErrorCode).append(")"); 	
		}
		catch(Exception e) {
			Log.wtf(TAG, e);
		}
		mTxtMsg.setText(msgBuilder.toString());
		
		// The close icon is hidden, so only the two buttons and Back leave the screen.
		findViewById(R.id.imgCloseIcon).setVisibility(View.GONE);
		Button btnClose = (Button)findViewById(R.id.btnLeft);
		btnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				close();
			}
		});
		Button btnResolveNow = (Button)findViewById(R.id.btnRight);
		// actionMsgId is used as a string resource id for the button label.
		btnResolveNow.setText(data.actionMsgId);
		btnResolveNow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsHandler.logEvent(AnalyticsHandler.SDK_LOCK_SCREEN_RESOLVE, mapParams);
				
				if(data.actionListener != null) {
					data.actionListener.onClick(v);					
				}
				// finish leads to onStop, so Resolve logs both the resolve and the cancelled
				// event.
				LockActivity.this.finish();
			}
		});

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Touches outside the dialog do not close it; the call exists only from API 11.
			setFinishOnTouchOutside(false);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// The window is resized to the small dialog size on every start.
		UXUtil.resizeDialogActivity(getWindow(), getResources(), UXUtil.DIALOG_SIZE.SMALL);
		
		AnalyticsHandler.startSession(this);
		AnalyticsHandler.logEvent(AnalyticsHandler.SDK_LOCK_SCREEN_SHOWN, mapParams);
	}

	@Override
	public void onBackPressed() {
		// The superclass finishes the activity; close additionally opens the home screen.
		super.onBackPressed();
		close();
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		AnalyticsHandler.logEvent(AnalyticsHandler.SDK_LOCK_SCREEN_CANCELLED, mapParams);
		AnalyticsHandler.endSession(this);
		// Finishing once hidden means the lock screen is never shown again on return.
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Removing lock screen");
	}
	
	private void close() {
		// Opening the home screen before finishing keeps the user from landing on the app beneath.
		UXUtil.openHomeScreen(this);
		finish();
	}
}
