package com.dorvenia.sdk.android;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Window;

import com.melnotro.sdk.android.Log;
import com.melnotro.sdk.android.util.AnalyticsHandler;
import com.melnotro.sdk.android.util.UXUtil;
import com.melnotro.sdk.android.ux.PlanPagerAdapter;
import com.melnotro.sdk.android.ux.WelcomePagerAdapter;

public class WelcomeActivity extends FragmentActivity {

	private static final String TAG = "Dorvenia-SDK/" + WelcomeActivity.class.getSimpleName();

	private String       mProductId;
	private String       mAppKeyDigest;
	private String       mAppId;
	private Boolean      mDisposeAfterSubscribe;
	
	private ViewPager            viewPager;
	private FragmentStatePagerAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Must come before setContentView; requesting a window feature after content is set
		// throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Get the incoming data
		Bundle extras = getIntent().getExtras();

		// Sanity check
		if (extras == null) {
			// With no extras, no layout or adapter is set and every getter except
			// getDisposeAfterSubscribe returns null.
			Log.e(TAG, "Oops, missing arguments");
		} else {
			// These casts throw ClassCastException if an extra holds a non-String value.
			this.mProductId      = (String) extras.get("pid");
			this.mAppKeyDigest   = (String) extras.get("appKeyDigest");
			this.mAppId          = (String) extras.get("aid");
			this.mDisposeAfterSubscribe = (Boolean) extras.get("disposeAfterSub");

			// Set our view
			setContentView(R.layout.dorvenia_welcome_uber_layout);

			viewPager = (ViewPager) findViewById(R.id.pager);

			// The "disposeAfterSub" extra must be present: a missing value unboxes null and throws
			// NullPointerException. True shows the plan pager, false the welcome pager.
			if (mDisposeAfterSubscribe) {
				mAdapter = new PlanPagerAdapter(getSupportFragmentManager());
			} else {
				mAdapter = new WelcomePagerAdapter(getSupportFragmentManager());
			}
			viewPager.setAdapter(mAdapter);
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		AnalyticsHandler.logEvent(AnalyticsHandler.SDK_PLAN_SUBSCRIBE_CANCELLED);
	}

	@Override
	protected void onStart() {
		super.onStart();
		UXUtil.resizeDialogActivity(getWindow(), getResources(), UXUtil.DIALOG_SIZE.BIG);
		AnalyticsHandler.startSession(this);
		AnalyticsHandler.logEvent(AnalyticsHandler.SDK_PLAN_SCREEN_SHOWN);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Closes the session opened in onStart, keeping each start paired with an end.
		AnalyticsHandler.endSession(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}



	/**
	 * Get the product ID that was chosen for subscription
	 * @return the identifier of the product
	 */
	public String getProductId() {
		return this.mProductId;
	}

	/**
	 * Get the key digest for the enclosing app
	 * @return the key digest
	 */
	public String getAppKeyDigest() {
		return this.mAppKeyDigest;
	}
	
	/**
	 * Returns the boolean value which determines if we need to dispose this activity after subscribing a plan
	 */
	public boolean getDisposeAfterSubscribe(){
		// Unboxes the stored Boolean, so this throws if it was never set.
		return this.mDisposeAfterSubscribe;
	}

	/**
	 * Get the app ID provided by the enclosing app.
	 * @return the ID of the enclosing app
	 */
	public String getAppId() {
		return this.mAppId;
	}

	
}
