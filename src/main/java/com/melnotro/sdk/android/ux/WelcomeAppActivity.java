/*
 * Hosts a dialog-sized pager screen. Its product id, app key digest, app id and
 * dispose-after-subscribe flag come from the launching intent and are exposed through getters that
 * the pager's fragments read. onCreate chooses the plan pager when the flag is set and the welcome
 * pager otherwise. onStart resizes the window to the big dialog size and opens an analytics
 * session that onStop closes. Pressing back logs a cancelled-subscription event.
 */
package com.melnotro.sdk.android.ux;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.melnotro.sdk.android.Log;
import com.melnotro.sdk.android.util.AnalyticsHandler;
import com.melnotro.sdk.android.util.UXUtil;
import com.dorvenia.sdk.android.R;

public class WelcomeAppActivity  extends FragmentActivity{
    private static final String TAG = "Dorvenia-SDK/" + WelcomeAppActivity.class.getSimpleName();
    private String mProductId;
    private String mAppKeyDigest;
    private String mAppId;
    private Boolean mDisposeAfterSubscribe;
    private ViewPager viewPager;
    private FragmentStatePagerAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // Without extras the activity returns before setContentView, leaving every field null and
        // no content set.
        if (bundle == null) {
            Log.e(TAG, "Oops, missing arguments");
            return;
        }
        mProductId = (String) bundle.get("pid");
        mAppKeyDigest = (String) bundle.get("appKeyDigest");
        mAppId = (String) bundle.get("aid");
        // Stored boxed; the if below and getDisposeAfterSubscribe unbox it, so this extra must be
        // supplied when the activity starts.
        mDisposeAfterSubscribe = (Boolean)bundle.get("disposeAfterSub");

		setContentView(R.layout.dorvenia_welcome_uber_layout);

		//Initialize Views
		viewPager = (ViewPager) findViewById(R.id.pager);

		// Select pager
		if(mDisposeAfterSubscribe) {
			mAdapter = new PlanPagerAdapter(getSupportFragmentManager());
		}else {
			mAdapter = new WelcomePagerAdapter(getSupportFragmentManager());
		}
		viewPager.setAdapter(mAdapter);
	}

    @Override
	protected void onStart() {
		super.onStart();

        // Resize window
        UXUtil.resizeDialogActivity(getWindow(), getResources(), UXUtil.DIALOG_SIZE.BIG);
 		
 		// The session opened here is closed in onStop, so each visible period counts as one
 		// session.
 		AnalyticsHandler.startSession(this);
        AnalyticsHandler.logEvent(AnalyticsHandler.SDK_PLAN_SCREEN_SHOWN);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsHandler.endSession(this);
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Logged after super.onBackPressed, so it is recorded while the activity is already
        // finishing.
        AnalyticsHandler.logEvent(AnalyticsHandler.SDK_PLAN_SUBSCRIBE_CANCELLED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public String getProductId() {
        return mProductId;
    }
    public String getAppKeyDigest() { return mAppKeyDigest; }
    public boolean getDisposeAfterSubscribe () { return mDisposeAfterSubscribe; }
    public String getAppId() {return mAppId;}
}
