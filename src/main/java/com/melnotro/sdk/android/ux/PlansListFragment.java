/*
 * Shows the plans for one app inside the host activity. It reads the app name, the developer, app,
 * store and product ids and the app key digest from the host's intent extras. It titles the
 * activity with the name and hands the rest to PlanListView, with dispose-after-subscribe turned
 * off.
 */
package com.melnotro.sdk.android.ux;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melnotro.sdk.android.controller.MelnotroController;
import com.melnotro.sdk.android.controller.MelnotroFactory;
import com.dorvenia.sdk.android.R;

public class PlansListFragment extends Fragment {

	private MelnotroController mController;

	private String mDeveloperId;
	private String mAppId;
	private String mStoreId;
	private String mProductId;
	private String mAppKeyDigest;

	protected static final int MSG_REFRESH_PLANS = 100;
	protected static final int MSG_SHOW_STATUS_MSG = 101;

	private final static String TAG = "Dorvenia-SDK/"
			+ PlansListFragment.class.getSimpleName();
	private PlanListView mPlanListView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(
				R.layout.dorvenia_plan_list_fragment, null);

		mController = MelnotroFactory.createInstance(getActivity()
				.getApplicationContext());
		mPlanListView = ((PlanListView) contentView
				.findViewById(R.id.planListView));
		Bundle bundle = getActivity().getIntent().getExtras();
		getActivity().setTitle("Plans for " + bundle.get("appName"));
		mDeveloperId = (String) bundle.get("did");
		mAppId = (String) bundle.get("aid");
		mStoreId = (String) bundle.get("sid");
		mProductId = (String) bundle.get("pid");
		mAppKeyDigest = (String) bundle.get("appKeyDigest");
		// With no digest and an empty store id, the list opens read-only. Otherwise a successful
		// subscribe keeps the screen open, since disposal is off.
		mPlanListView.requestPlansList(mStoreId, mDeveloperId, mAppId,
				mProductId, mAppKeyDigest, false);
		return contentView;
	}

	public void onBackPressed() {

		// This only sets the cancelled result and does not finish the activity; it runs only when
		// the host calls it.
		getActivity().setResult(Activity.RESULT_CANCELED);
	}

}
