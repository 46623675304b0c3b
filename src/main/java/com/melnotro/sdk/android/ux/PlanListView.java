/*
 * Shows a host's subscription plans and lets the user switch them. requestPlansList stores the
 * ids, decides the read-only and developer-app modes, and fetches plans on a worker thread.
 * Results and errors come back as messages to MyHandler, which fills the header and sets the list
 * adapter. Each row's action button starts its own worker, which switches the plan through the
 * controller, refetches the list and posts it the same way. It may then report the outcome and
 * finish the activity through wrapUpActivity.
 */
package com.melnotro.sdk.android.ux;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnotro.sdk.android.Log;
import com.melnotro.sdk.android.controller.MelnotroController;
import com.melnotro.sdk.android.controller.MelnotroException;
import com.melnotro.sdk.android.controller.MelnotroFactory;
import com.melnotro.sdk.android.model.data.Plan;
import com.melnotro.sdk.android.model.data.SwitchResult;
import com.melnotro.sdk.android.util.AnalyticsHandler;
import com.melnotro.sdk.android.util.StringUtil;
import com.melnotro.sdk.android.util.UXUtil;
import com.melnotro.sdk.android.util.Util;
import com.dorvenia.sdk.android.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PlanListView extends RelativeLayout {
	private Activity mActivity;

	private boolean mDisposeAfterSubscribe;

	static final String TAG = "Dorvenia-SDK/"
			+ PlanListView.class.getSimpleName();
	private String mDeveloperId;
	private String mAppId;
	private String mStoreId;
	private String mProductId;
	private String mAppKeyDigest;
	/**
	 * Set to true once a call brings a non-null app key digest, and nothing here sets it back to
	 * false.
	 */
	private boolean mComingFromDevApp = false;
	/**
	 * True when no digest was given and the store id is empty. It hides every row's action button
	 * and gives the header a plain title. Like the flag above, it is never cleared.
	 */
	private boolean mReadOnly;

	/**
	 * Message codes for MyHandler, which the adapter also posts. A refresh message carries a List
	 * of Plan, and a status message carries the text to show.
	 */
	protected static final int MSG_REFRESH_PLANS = 100;
	protected static final int MSG_SHOW_STATUS_MSG = 101;
	private ProgressBar mProgressBar;
	private ListView mListPlans;
	private TextView mTxtStatusMsg;

	private ViewGroup mGrpPlanContent;

	private TextView mTxtActivePlanTitle;

	private TextView mTxtActivePlanDesc;

	private MelnotroController mController;

	/**
	 * Created with the view, so it is bound to the looper of the thread that constructs it; worker
	 * threads post here to touch the widgets.
	 */
	private MyHandler mHandler = new MyHandler(this);

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	static class EfficientAdapter extends BaseAdapter {
		private boolean mReadOnly = false;
		boolean mComingFromDevApp = false;
		private LayoutInflater mInflater;
		List<Plan> mPlansList;
		Activity mActivity;
		String mAppKeyDigest;
		MelnotroController mController;
		String mDeveloperId;
		String mAppId;
		String mProductId;
		String mStoreId;
		boolean mDisposePlanSubscribe;
		private Handler mHandler;
		PlanListView mPlansListView;

		public EfficientAdapter(MelnotroController aController,
				Activity context, String productId, String appId,
				String developerId, String storeId, String appKeyDigest,
				boolean disposeAfterSubscribe, List<Plan> data, Handler handler,
				PlanListView planView, boolean comingFromDevApp,
				boolean readOnly) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
			mActivity = context;
			mPlansList = data;
			mAppKeyDigest = appKeyDigest;
			mController = aController;
			mProductId = productId;
			mAppId = appId;
			mDeveloperId = developerId;
			mStoreId = storeId;
			mHandler = handler;
			mPlansListView = planView;
			mDisposePlanSubscribe = disposeAfterSubscribe;
			mComingFromDevApp = comingFromDevApp;
			mReadOnly = readOnly;
		}

		/**
		 * The number of items in the list is determined by the number of plans.
		 * 
		 * @see android.widget.ListAdapter#getCount()
		 */
		public int getCount() {
			return mPlansList.size();
		}

		/**
		 * Returns the plan at the given position.
		 * 
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		public Object getItem(int position) {
			return mPlansList.get(position);
		}

		/**
		 * Use the array index as a unique id.
		 * 
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		public long getItemId(int position) {
			return position;
		}

		static class ViewHolder {
			TextView txtName;
			TextView txtDesc;
			View grpRoot;
			Button btnAction;
			ProgressBar progressBar;
		}

		/**
		 * Make a view to hold each row.
		 * 
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		@SuppressLint("InlinedApi")
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			final Plan plan = mPlansList.get(position);
			// A plan the user holds without paying (an active free or trial plan) gets an empty
			// placeholder row, and the header shows it instead. A placeholder has no txtName,
			// which is why the check below refuses to reuse one.
			if (plan.isEnabledForUser() && !plan.isPaid()) {
				convertView = mInflater.inflate(R.layout.dorvenia_null_item, null);
				return convertView;
			}

			if (convertView == null || convertView.findViewById(R.id.txtName) == null) {
				convertView = mInflater.inflate(R.layout.dorvenia_plan_list_item_new,
						null);
				// The row height is first set to 100 dp. The inner grpRoot is then sized to 70 dp
				// in landscape or 110 dp in portrait, so at density 2.0 in portrait it is 220 px.
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						(int) ((100 * mActivity.getResources().getDisplayMetrics().density)));
				convertView.setLayoutParams(lp);

				holder = new ViewHolder();
				holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
				holder.txtDesc = (TextView) convertView.findViewById(R.id.txtDesc);
				holder.grpRoot = convertView.findViewById(R.id.grpRoot);
				holder.btnAction = (Button) convertView.findViewById(R.id.btnAction);
				holder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.progressBar);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			boolean isLandscape = mActivity.getResources().getBoolean(
					R.bool.is_landscape);
			int itemHeight = isLandscape ? 70 : 110;
			ViewGroup.LayoutParams lp = holder.grpRoot.getLayoutParams();
			lp.height = (int) ((itemHeight * mActivity.getResources()
					.getDisplayMetrics().density));
			holder.grpRoot.setLayoutParams(lp);
			try {

				// Paid gives RENT, free gives DOWNGRADE and anything else gives FREE TRIAL;
				// setUXForSubscribed may then overwrite the label with UNSUBSCRIBE. Held unpaid
				// plans never reach this point, so UNSUBSCRIBE only appears on held paid plans.
				if (plan.isPaid()) {
					holder.btnAction.setText("RENT");
				} else {
					if (plan.isFree()) {
						holder.btnAction.setText("DOWNGRADE");
					} else {
						holder.btnAction.setText("FREE TRIAL");
					}
				}
				holder.txtName.setText(plan.getName());
				holder.txtDesc.setText(plan.getDescription());

				if (mReadOnly) {
					holder.btnAction.setVisibility(View.GONE);
				} else {

					setUXForSubscribed(plan.isEnabledForUser(), holder.btnAction);
					holder.btnAction.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(final View button) {
							Map<String, String> params = plan.getAnalyticsParams();
							// A true result means the lock dialog is showing, so no switch is
							// started.
							if (checkForDorveniaApp(plan, params)) {
								AnalyticsHandler.logEvent(
										AnalyticsHandler.BUTTON_PLAN_REQUIRES_DORVENIA_TAP,
										params);
								return;
							}
							
							AnalyticsHandler.logEvent(AnalyticsHandler.BUTTON_PLAN_TAP,
									params);

							final boolean switchOnPlan;
							if (plan.isEnabledForUser()) {
								switchOnPlan = false;
							} else {
								switchOnPlan = true;
							}
							// The switch and the refetch run on a separate thread and reach the
							// screen only through the handler. Messages go out in this order: the
							// updating text, then the refreshed list, then the outcome text if
							// wrapping up, with the finish 2000 ms after that.
							new Thread(new Runnable() {
								public void run() {
									boolean ok = false;
									try {
										mHandler.obtainMessage(
												MSG_SHOW_STATUS_MSG,
												"Updating plan info...").sendToTarget();
										Thread.sleep(100);
										// The ids of the plans held now go along with the request;
										// when none are held, null is sent rather than an empty
										// list.
										SwitchResult switchResult = mController
												.switchPlan(mDeveloperId,
														mStoreId, mAppId, mProductId,
														plan.getId(),
														getActivePlanList(mPlansList),
														mAppKeyDigest, switchOnPlan);
										boolean isEnabling = switchResult.isEnabled;
										plan.enableForUser(isEnabling);
										// ok marks that the switch itself went through, so a
										// failure while refetching below is not reported as a
										// failed switch.
										ok = true;

										// The refetch uses the same source as the first load: the
										// digest when it is set, otherwise the developer, store
										// and app ids.
										List<Plan> plans = mAppKeyDigest != null ? mController
												.getPlanList(mAppKeyDigest,
														mProductId) : mController.getPlanList(
												mDeveloperId, mStoreId, mAppId, mProductId);
										mHandler.obtainMessage(MSG_REFRESH_PLANS, plans)
												.sendToTarget();

										// The activity closes when disposal was requested, in
										// read-only mode, or after any unsubscribe. Otherwise a
										// subscribe leaves the refreshed list on screen.
										if (mDisposePlanSubscribe || mReadOnly
												|| !isEnabling) {
											wrapUpActivity(ok, isEnabling);
										}
									} catch (Exception e) {
										Log.wtf(TAG, e);
										// A failed switch is told and closes the activity.
										if (!ok) {
											wrapUpActivity(ok, switchOnPlan);
										}
									}

								}
							}).start();
						}
					});

				}
			} catch (Exception e) {
				Log.wtf(TAG, e);
			}
			return convertView;
		}

		private void setUXForSubscribed(boolean enabledForUser, Button btn) {
			if (enabledForUser) {
				btn.setText("UNSUBSCRIBE");
			}
		}

		/**
		 * Blocks plans that are neither free nor trial when the companion app is missing. It shows
		 * a lock dialog whose button opens the app's store listing, logs the shown, install and
		 * cancel events, and returns true. Otherwise it shows nothing and returns false.
		 */
		final boolean checkForDorveniaApp(Plan plan, final Map<String, String> params) {
			boolean dorveniaAppNotPresent = false;
			if (!plan.isFree() && !plan.isTrial()
					&& !Util.isDorveniaAppAvailable(mActivity)) {
				dorveniaAppNotPresent = true;
				Dialog dialog = UXUtil
						.createLockDialog(
								mActivity,
								"Dorvenia app required for Renting.\nInstall and get FREE signon bonus and other premium apps for FREE!",
								"Install Now", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										AnalyticsHandler
												.logEvent(
														AnalyticsHandler.BUTTON_PLAN_REQUIRES_DORVENIA_INSTALL_TAP,
														params);

										UXUtil.installApp(
												mActivity,
												"https://play.google.com/store/apps/details?id=com.dorvenia.app.mgmt");
									}
								});
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						AnalyticsHandler
								.logEvent(
										AnalyticsHandler.SDK_DORVENIA_APP_INSTALL_CANCELLED,
										params);

					}
				});
				dialog.show();
				AnalyticsHandler
						.logEvent(AnalyticsHandler.SDK_DORVENIA_APP_INSTALL_SHOWN,
								params);

			}
			return dorveniaAppNotPresent;
		}

		/**
		 * Collects the ids of held plans in list order and returns null, not an empty list, when
		 * there are none. For example, two held plans out of five give a list of two ids.
		 */
		final List<String> getActivePlanList(List<Plan> planList) {
			List<String> activePlanList = new ArrayList<String>();
			for (Plan plan : planList) {
				if (plan.isEnabledForUser()) {
					activePlanList.add(plan.getId());
				}
			}
			if (activePlanList.size() == 0) {
				activePlanList = null;
			}
			return activePlanList;
		}

		/**
		 * Returns a one-element list with the id of the first free plan, or null when no plan is
		 * free.
		 */
		final List<String> getFreePlans(List<Plan> planList) {
			List<String> freePlans = new ArrayList<String>();
			for (Plan plan : planList) {
				if (plan.isFree()) {
					freePlans.add(plan.getId());
					return freePlans;
				}
			}
			return null;
		}

		private void setWebviewContent(WebView wv, String desc) {
			wv.loadData(desc, "text/html; charset=UTF-8", null);
			wv.setBackgroundColor(Color.TRANSPARENT);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				wv.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}

		/**
		 * Posts the outcome text and sets the result, then finishes the activity 2000 ms later. Both
		 * go through the view's handler.
		 */
		final void wrapUpActivity(boolean ok, boolean isEnabling) {
			// A successful call yields RESULT_OK whether or not it was enabling, and isEnabling
			// only picks the text. A failed call yields RESULT_CANCELED.
			final String msg;
			if (ok) {
				if (isEnabling) {
					msg = "Congrats, Plan subscription succesful.";
				} else {
					msg = "Plan unsubscription succesful.";
				}
				mActivity.setResult(Activity.RESULT_OK);
			} else {
				msg = "Oops, operation failed. Try again later.";
				mActivity.setResult(Activity.RESULT_CANCELED);
			}
			mHandler.obtainMessage(MSG_SHOW_STATUS_MSG, msg).sendToTarget();
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					mActivity.finish();
				}
			}, 2000L);
		}

	}

	/**
	 * The context is cast to Activity, so this view must be inflated with an Activity context. The
	 * layout is attached straight to this view, so the lookups below search it.
	 */
	public PlanListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.dorvenia_plan_list_layout_new, this, true);
		mActivity = (Activity) context;
		mController = MelnotroFactory.createInstance(mActivity);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		mListPlans = (ListView) findViewById(R.id.listPlans);
		mTxtStatusMsg = (TextView) findViewById(R.id.txtStatusMsg);
		mGrpPlanContent = (ViewGroup) findViewById(R.id.grpPlanContent);
		mTxtActivePlanTitle = (TextView) findViewById(R.id.txtActivePlanTitle);
		mTxtActivePlanDesc = (TextView) findViewById(R.id.txtActivePlanDesc);
	}

	/**
	 * Stores every argument so the adapter can reuse it on later switches. A non-null digest turns
	 * on the developer-app mode, and without that mode an empty store id makes the view read-only.
	 * For example, all ids null with a digest give an editable list, while all ids null without
	 * one give a read-only list.
	 */
	public void requestPlansList(final String storeId, final String developerId,
			final String appId, final String productId, final String appKeyDigest,
			final boolean disposeAfterSubscribe) {

		mDeveloperId = developerId;
		mAppId = appId;
		mStoreId = storeId;
		mProductId = productId;
		mAppKeyDigest = appKeyDigest;
		mDisposeAfterSubscribe = disposeAfterSubscribe;
		if (mAppKeyDigest != null) {
			mComingFromDevApp = true;
		}
		if (!mComingFromDevApp && TextUtils.isEmpty(storeId)) {
			mReadOnly = true;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					List<Plan> plans = null;
					if (appKeyDigest != null) {
						plans = mController.getPlanList(appKeyDigest, productId);
					} else {
						plans = mController.getPlanList(developerId, mStoreId, appId,
								productId);
					}
					// A null or empty result shows a status text in place of the list.
					if (plans != null && !plans.isEmpty()) {
						mHandler.obtainMessage(MSG_REFRESH_PLANS, plans).sendToTarget();
					} else {
						mHandler.obtainMessage(MSG_SHOW_STATUS_MSG,
								"No plans available. Try again later.").sendToTarget();
					}
				} catch (MelnotroException e) {
					// Only MelnotroException is caught here. Its message is shown as is.
					mHandler.obtainMessage(MSG_SHOW_STATUS_MSG, e.getMessage())
							.sendToTarget();
				}
			}
		}).start();

	}

	/**
	 * Read-only mode shows a fixed title and no description. Otherwise the header names the active
	 * plan and shows its status text when it has one, or says that no plan is held.
	 */
	private void refreshActivePlanInfo(List<Plan> plansList) {
		if (mReadOnly) {
			mTxtActivePlanTitle.setText("Available Plans");
			mTxtActivePlanDesc.setVisibility(View.GONE);
		} else {
			Plan activePlan = getActivePlan(plansList);
			if (activePlan != null) {

				mTxtActivePlanDesc.setVisibility(View.VISIBLE);
				String statusMessage = activePlan.getStatusMessage();

				// A trial whose status text starts with zero hours and zero minutes counts as
				// expired, and the header asks the user to pick another plan.
				if (activePlan.isTrial() && !StringUtil.isEmpty(statusMessage)
						&& statusMessage.startsWith("0h 0m")) {
					mTxtActivePlanTitle.setText("Trial plan expired");
					mTxtActivePlanDesc.setVisibility(View.VISIBLE);
					mTxtActivePlanDesc.setText("Subscribe to another plan!");
				} else {
					mTxtActivePlanTitle.setText("You are on '" + activePlan.getName()
							+ "' plan");

					if (!StringUtil.isEmpty(statusMessage)) {
						mTxtActivePlanDesc.setVisibility(View.VISIBLE);
						mTxtActivePlanDesc
								.setText(activePlan.getStatusMessage());
					} else {
						mTxtActivePlanDesc.setVisibility(View.GONE);
					}
				}
			} else {
				mTxtActivePlanTitle.setText("No plans subscribed");
				mTxtActivePlanDesc.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * The first held trial plan wins; without one, the last held plan is returned. For example,
	 * held paid A then held trial B gives B, and held A then held C, neither a trial, give C. A
	 * null list gives null.
	 */
	private Plan getActivePlan(List<Plan> plansList) {
		Plan ret = null;
		if (plansList != null) {
			for (Plan plan : plansList) {
				if (plan.isEnabledForUser()) {
					if (plan.isTrial()) {
						ret = plan;
						break;
					}
					ret = plan;
				}
			}
			return ret;
		} else {
			return null;
		}
	}

	/**
	 * As an inner class it changes the view's widgets directly; the weak reference only supplies
	 * the view passed to each new adapter.
	 */
	private class MyHandler extends Handler {

		private final WeakReference<PlanListView> mPlansListView;

		public MyHandler(PlanListView planListView) {
			mPlansListView = new WeakReference<PlanListView>(planListView);
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_PLANS:
				try {
					List<Plan> plans = (List<Plan>) msg.obj;
					refreshActivePlanInfo(plans);
					mProgressBar.setVisibility(View.INVISIBLE);
					mTxtStatusMsg.setVisibility(View.INVISIBLE);
					mGrpPlanContent.setVisibility(View.VISIBLE);
					// Each refresh builds a new adapter around this handler, so row switches post
					// back here.
					mListPlans.setAdapter(new EfficientAdapter(mController,
							mActivity, mProductId, mAppId, mDeveloperId, mStoreId,
							mAppKeyDigest, mDisposeAfterSubscribe, plans, this,
							mPlansListView.get(), mComingFromDevApp, mReadOnly));

				} catch (Exception e) {
					Log.wtf(TAG, e);
				}

				break;

			case MSG_SHOW_STATUS_MSG:
				try {
					mProgressBar.setVisibility(View.INVISIBLE);
					// A status text hides the plan content and the progress bar, so it replaces
					// the list until the next refresh.
					mGrpPlanContent.setVisibility(View.INVISIBLE);
					mTxtStatusMsg.setText((String) msg.obj);
					mTxtStatusMsg.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					Log.wtf(TAG, e);
				}

				break;
			default:
				break;
			}
		}
	}

}
