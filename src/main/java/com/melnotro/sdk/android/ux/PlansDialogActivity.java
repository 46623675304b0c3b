/*
 * Hosts PlanListView in a dialog-sized activity, loading plans for the product id and app key
 * digest taken from the launching intent's extras. Resizing and the analytics session start in
 * onStart, and the session ends in onStop.
 */
package com.melnotro.sdk.android.ux;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.melnotro.sdk.android.util.AnalyticsHandler;
import com.melnotro.sdk.android.util.UXUtil;
import com.dorvenia.sdk.android.R;

public class PlansDialogActivity extends FragmentActivity {

	private PlanListView mPlanListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dorvenia_subscribe_plan__dialog_layout);

		((TextView) findViewById(R.id.txtTitle)).setText("Choose a plan");

		mPlanListView = (PlanListView) findViewById(R.id.planListView);

		Bundle bundle = getIntent().getExtras();
		String productId = (String) bundle.get("pid");
		String appKeyDigest = (String) bundle.get("appKeyDigest");

		// Dispose-after-subscribe is true, so any successful switch shows its message and then
		// ends this activity with RESULT_OK.
		mPlanListView.requestPlansList(null, null, null, productId,
				appKeyDigest, true);
	}

	@Override
	protected void onStart() {
		super.onStart();

		UXUtil.resizeDialogActivity(getWindow(), getResources(), UXUtil.DIALOG_SIZE.BIG);

		AnalyticsHandler.startSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsHandler.endSession(this);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

}
