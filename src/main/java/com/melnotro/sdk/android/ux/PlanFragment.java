/*
 * Builds the choose-plan screen. It inflates the plan layout and wires the close icon to finish
 * the host activity. It then reads the product id, the app key digest and the
 * dispose-after-subscribe flag from the host and hands them to the embedded PlanListView, which
 * loads and shows the plans on its own.
 */
package com.melnotro.sdk.android.ux;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvenia.sdk.android.R;
import com.dorvenia.sdk.android.WelcomeActivity;

public class PlanFragment extends Fragment {

	private PlanListView mPlanListView;

	private final static String TAG = "Dorvenia-SDK/"
			+ PlanFragment.class.getSimpleName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View contentView = inflater.inflate(
				R.layout.dorvenia_welcome_plan_layout, null);
		// ///// Screen decorations
		((TextView) contentView.findViewById(R.id.txtTitle))
				.setText("Choose Plan");

		// ///// Click Listeners
		contentView.findViewById(R.id.imgCloseIcon).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getActivity().finish();
					}
				});

		mPlanListView = (PlanListView) contentView
				.findViewById(R.id.planListView);


		boolean disposeAfterSub;
		String productId;
		String appKeyDigest;

		// The host must be a WelcomeActivity or a WelcomeAppActivity, because any other host
		// reaches the else branch and fails its cast.
		if (getActivity() instanceof WelcomeActivity) {
			productId = ((WelcomeActivity) getActivity()).getProductId();
			appKeyDigest = ((WelcomeActivity) getActivity()).getAppKeyDigest();
			disposeAfterSub = ((WelcomeActivity) getActivity())
					.getDisposeAfterSubscribe();

		} else {

			productId = ((WelcomeAppActivity) getActivity()).getProductId();
			appKeyDigest = ((WelcomeAppActivity) getActivity())
					.getAppKeyDigest();
			disposeAfterSub = ((WelcomeAppActivity) getActivity())
					.getDisposeAfterSubscribe();
		}

		// Store, developer and app ids are passed as null, so the list's mode rests on the digest
		// alone. A non-null digest gives an editable list, and a null digest makes it read-only,
		// because the store id is empty.
		mPlanListView.requestPlansList(null, null,
				null, productId, appKeyDigest, disposeAfterSub);
		return contentView;
	}
}
