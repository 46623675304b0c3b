/*
 * Shows the host app's icon and name and a message about the user's current plan. onCreateView
 * inflates the layout, reads the ids from the hosting activity and calls requestPlansList. That
 * method fetches plans on a background thread and reports back through MyHandler. MSG_REFRESH_UX
 * shows the plan content with a message chosen from getActivePlan's result. MSG_SHOW_STATUS_MSG
 * hides that content and shows a status text. The handler reaches the fragment through a
 * WeakReference.
 */
package com.melnotro.sdk.android.ux;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnotro.sdk.android.Log;
import com.melnotro.sdk.android.controller.MelnotroController;
import com.melnotro.sdk.android.controller.MelnotroException;
import com.melnotro.sdk.android.controller.MelnotroFactory;
import com.melnotro.sdk.android.model.data.Plan;
import com.melnotro.sdk.android.util.AnalyticsHandler;
import com.melnotro.sdk.android.util.UXUtil;
import com.melnotro.sdk.android.util.Util;
import com.dorvenia.sdk.android.R;
import com.dorvenia.sdk.android.WelcomeActivity;

import java.lang.ref.WeakReference;
import java.util.List;

public class WelcomeFragment extends Fragment {

	private static final String TAG = "Dorvenia-SDK/" + WelcomeFragment.class.getSimpleName();

	/**
	 * Message codes for MyHandler: a plan list to display, or a status text to show instead.
	 */
	protected static final int MSG_REFRESH_UX = 100;
	protected static final int MSG_SHOW_STATUS_MSG = 101;

	/**
	 * Created with the fragment, so messages are delivered on the thread that constructed it.
	 */
	private MyHandler mHandler = new MyHandler(this);

	// Fragment components
	private TextView mTxtTitle;
	private TextView mTxtMainMsg;
	private TextView mTxtStatusMsg;

	private ProgressBar mProgressBar;
	private ViewGroup mGrpPlanContent;
	private MelnotroController mController;




	public WelcomeFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Created here and used later from the worker thread in requestPlansList.
		mController = MelnotroFactory.createInstance(getActivity());

		View v = inflater.inflate(R.layout.dorvenia_welcome_layout, null);
		mTxtMainMsg = (TextView) v.findViewById(R.id.txtMainMsg);
		mTxtTitle = (TextView) v.findViewById(R.id.txtTitle);
		mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		mTxtStatusMsg = (TextView) v.findViewById(R.id.txtStatusMsg);
		mGrpPlanContent = (ViewGroup) v.findViewById(R.id.grpPlanContent);

		// Close button click listener
		v.findViewById(R.id.imgCloseIcon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});

		// "Know more" click listener
		v.findViewById(R.id.txtKnowMore).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UXUtil.installApp(getActivity(),
						"https://play.google.com/store/apps/details?id=com.dorvenia.app.mgmt");
			}
		});


		String productId,appId,appKeyDigest;
		boolean disposeAfterSub;

		// Any host other than WelcomeActivity is cast to WelcomeAppActivity, so other hosts fail
		// the cast.
		if(getActivity() instanceof WelcomeActivity) {
			productId = ((WelcomeActivity) getActivity()).getProductId();
			appId = ((WelcomeActivity) getActivity()).getAppId();
			appKeyDigest = ((WelcomeActivity) getActivity()).getAppKeyDigest();
			disposeAfterSub = ((WelcomeActivity) getActivity()).getDisposeAfterSubscribe();
		} else {
			productId = ((WelcomeAppActivity) getActivity()).getProductId();
			appId = ((WelcomeAppActivity) getActivity()).getAppId();
			appKeyDigest = ((WelcomeAppActivity) getActivity()).getAppKeyDigest();
			disposeAfterSub = ((WelcomeAppActivity) getActivity()).getDisposeAfterSubscribe();
		}


		// Set icon & app name
		ImageView imgIcon = (ImageView) v.findViewById(R.id.imgIcon);
		// When no icon is found, the image from the layout stays.
		Drawable appIcon = UXUtil.getAppIcon(getActivity(), appId);
		if (appIcon != null) {
			imgIcon.setImageDrawable(appIcon);
		}
		String appName = UXUtil.getAppName(getActivity(), appId);
		mTxtTitle.setText(appName);




		// Fetch plans
		requestPlansList(productId, appKeyDigest, disposeAfterSub);


		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsHandler.logEvent(AnalyticsHandler.SDK_WELCOME_SUMMARY_SHOWN);
	}


	private void setTitleAndMsg(String sMsg) {
		mTxtMainMsg.setText(sMsg);
	}


	/**
	 * Sends exactly one message per call. MSG_REFRESH_UX carries a non-empty plan list.
	 * MSG_SHOW_STATUS_MSG carries a status text when the list is null or empty or when getPlanList
	 * throws MelnotroException.
	 */
	public void requestPlansList(final String productId, final String appKeyDigest, final boolean disposeAfterSubscribe) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				try {

					// Runs off the main thread; results reach the views only through the handler.
					List<Plan> plansList = mController.getPlanList(appKeyDigest, productId);
					if (plansList == null || plansList.isEmpty()) {
						mHandler.obtainMessage(MSG_SHOW_STATUS_MSG, "No plans available. Try again later.")
								.sendToTarget();
						return;
					}

					mHandler.obtainMessage(MSG_REFRESH_UX, plansList).sendToTarget();

				} catch (MelnotroException e) {
					mHandler.obtainMessage(MSG_SHOW_STATUS_MSG, e.getMessage()).sendToTarget();
				}
			}
		});
		thread.start();
	}


	/**
	 * Receives the worker thread's messages on the handler's thread and switches the views between
	 * plan content and status text.
	 */
	private class MyHandler extends Handler {
		private final WeakReference<WelcomeFragment> mWelcomeFragment;

		public MyHandler(WelcomeFragment welcomeFragment) {
			mWelcomeFragment = new WeakReference<WelcomeFragment>(welcomeFragment);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

				// If the fragment has been collected, the resulting NullPointerException is caught
				// and logged. The progress bar is then already hidden and no message is set.
				case MSG_REFRESH_UX: {
					try {

						// Show welcome content
						mWelcomeFragment.get().mProgressBar.setVisibility(View.INVISIBLE);
						mWelcomeFragment.get().mTxtStatusMsg.setVisibility(View.INVISIBLE);
						mWelcomeFragment.get().mGrpPlanContent.setVisibility(View.VISIBLE);

						// requestPlansList only sends MSG_REFRESH_UX with a non-empty List of
						// Plan, so this cast holds.
						List<Plan> plans = (List<Plan>) msg.obj;
						Plan activePlan = mWelcomeFragment.get().getActivePlan(plans);

						// Checked in the order none, trial, free, paid. A plan matching none of
						// these leaves the main message unchanged.
						if (activePlan == null) {
							mWelcomeFragment.get().setTitleAndMsg("No plans subscribed");

						} else if (activePlan.isTrial()) {
							String sMsg;
							if (TextUtils.isEmpty(activePlan.getDescription())) {
								sMsg = "Enjoy Free Full Trial for Limited Time";
							} else {
								sMsg = activePlan.getDescription();
							}
							mWelcomeFragment.get().setTitleAndMsg(sMsg);

						} else if (activePlan.isFree()) {
							mWelcomeFragment.get().setTitleAndMsg("You are on Lite Version\nRent this app for:-");

						} else if (activePlan.isPaid()) {
							mWelcomeFragment.get().setTitleAndMsg("You are RENTing this app");
						}

					} catch (Exception e) {
						Log.wtf(TAG, e);
					}
					break;
				}

				// Hides both the progress bar and the plan content, leaving only the status text
				// visible.
				case MSG_SHOW_STATUS_MSG: {
					try {
						mWelcomeFragment.get().mProgressBar.setVisibility(View.INVISIBLE);
						mWelcomeFragment.get().mGrpPlanContent.setVisibility(View.INVISIBLE);
						mWelcomeFragment.get().mTxtStatusMsg.setText((String) msg.obj);
						mWelcomeFragment.get().mTxtStatusMsg.setVisibility(View.VISIBLE);
					} catch (Exception e) {
						Log.wtf(TAG, e);
					}

					break;
				}
			}
		}
	}




	/**
	 * Chooses the first enabled trial plan. Otherwise it returns the last enabled plan in list
	 * order, or null for a null list or when none is enabled. For example, paid enabled, free
	 * enabled, trial disabled gives free.
	 */
	private Plan getActivePlan(List<Plan> plans) {
		if (plans != null) {
			Plan activePlan = null;
			for (Plan plan : plans) {
				if (plan.isEnabledForUser()) {
					if (plan.isTrial()) {
						activePlan = plan;
						// Stops at the first enabled trial, so later plans are not considered.
						break;
					} else {
						// Enabled non-trial plans overwrite each other, so the last one is kept
						// unless an enabled trial follows.
						activePlan = plan;
					}
				}
			}

			return activePlan;
		} else {
			return null;
		}
	}
}
