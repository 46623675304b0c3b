/*
 * Shows a dialog-style screen with today's and all-time usage time and charge for one developer,
 * app and product, whose ids arrive as intent extras. onCreate reads the ids, inflates the layout
 * and calls setUsageValues. That method runs both lookups on a background thread and posts each
 * row to the views with runOnUiThread. getTodaysUsage builds a query from local midnight to now,
 * and getTotalUsage passes a null query. Both go through getUsageSummary, which keeps the first
 * transaction returned. A failed or empty lookup shows "NoConnection" in both fields of that row.
 */
package com.melnotro.sdk.android.ux;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melnotro.sdk.android.Log;
import com.melnotro.sdk.android.controller.MelnotroException;
import com.melnotro.sdk.android.controller.MelnotroFactory;
import com.melnotro.sdk.android.model.data.TransactionQuery;
import com.melnotro.sdk.android.model.data.UsageTransaction;
import com.melnotro.sdk.android.util.UXUtil;
import com.dorvenia.sdk.android.R;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class StatsDialogActivity extends Activity {

	/**
	 * Set in onCreate before any lookup starts and passed unchanged to every getUsageTransactions
	 * call.
	 */
	private String developerId;
	private String appId;
	private String productId;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		developerId = getIntent().getExtras().getString("developerIdKey");
		appId = getIntent().getExtras().getString("appIdKey");
		productId = getIntent().getExtras().getString("productIdKey");

		setContentView(R.layout.dorvenia_stats_dialog);

		final TextView todaysTime = (TextView) findViewById(R.id.txt4);
		final TextView todaysMoney = (TextView) findViewById(R.id.txt5);
		final TextView totalTime = (TextView) findViewById(R.id.txt04);
		final TextView totalMoney = (TextView) findViewById(R.id.txt05);

		Button okButton = (Button) findViewById(R.id.okButton);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		setUsageValues(todaysTime, todaysMoney, totalTime, totalMoney);
	}

	private void setUsageValues(final TextView todaysTime, final TextView todaysMoney, final TextView totalTime, final TextView totalMoney) {

		// Lookups run off the main thread. Each row is posted separately, so today's values can
		// appear before the totals query finishes.
		Thread t = new Thread(new Runnable() {
			public void run() {
				final String todaystime;
				final String todaysmoney;
				final String totaltime;
				final String totalmoney;
				final String defaultValue = "NoConnection";

				UsageTransaction transaction = getTodaysUsage();
				if(transaction != null) {
					todaystime = (String) UXUtil.getDisplayTime(transaction.getConsumedUnits());
					todaysmoney = Float.toString(transaction.getChargeAmount());
				} else {
					todaystime = defaultValue;
					todaysmoney = defaultValue;
				}

				// Views may only be changed on the UI thread, so the final strings are captured
				// and set inside this runnable.
				runOnUiThread(new Runnable() {
					public void run() {
						todaysTime.setText(todaystime);
						todaysMoney.setText(todaysmoney);
					}
				});

				// The variable is reused for the all-time lookup; the first row's values were
				// already copied into strings.
				transaction = getTotalUsage();
				if(transaction != null) {
					totaltime = (String) UXUtil.getDisplayTime(transaction.getConsumedUnits());
					totalmoney = Float.toString(transaction.getChargeAmount());
				} else {
					totaltime = defaultValue;
					totalmoney = defaultValue;
				}

				runOnUiThread(new Runnable() {
					public void run() {
						totalTime.setText(totaltime);
						totalMoney.setText(totalmoney);
					}
				});
			}
		});
		t.start();
	}

	private UsageTransaction getTodaysUsage() {

		// The current instant is taken as the end before the calendar is moved back, so the range
		// runs from today's midnight to now. Milliseconds are not cleared, so the start keeps the
		// current millisecond, for example 00:00:00.437.
		Calendar cal = Calendar.getInstance();

		// set to the end
		Date endTime = cal.getTime();

		// set to start of day
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		Date startTime = cal.getTime();

		TransactionQuery tQuery = new TransactionQuery();
		tQuery.setStart(startTime);
		tQuery.setEnd(endTime);

		return getUsageSummary(tQuery);
	}

	private UsageTransaction getTotalUsage() {

		// No query object is built here, so no start or end is set, unlike the range used for
		// today's row.
		return getUsageSummary(null);
	}

	/**
	 * Returns the first transaction in the list, or null when the list is null or empty or the
	 * call throws MelnotroException, which is only logged.
	 */
	private UsageTransaction getUsageSummary(TransactionQuery tQuery) {

		UsageTransaction transaction = null;
		List<UsageTransaction> usageList  = null;
		try {
			usageList =  MelnotroFactory.createInstance(getApplicationContext()).getUsageTransactions(tQuery, developerId, appId, productId);

			if (usageList == null || usageList.isEmpty()) {
				return transaction;
			}
			// Only the first element is used; any further entries in the list are ignored.
			transaction = usageList.get(0);
		} catch (MelnotroException e) {
			Log.wtf("StatsDialogActivity", e);
		}

		return transaction;
	}
}
