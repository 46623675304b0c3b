/*
 * Shows an information screen inside the host activity. It inflates the welcome gesture layout and
 * sets the title. The close icon ends the host activity, and the know-more text opens the
 * companion app's store listing. Each time the fragment resumes, it logs a shown event.
 */
package com.melnotro.sdk.android.ux;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnotro.sdk.android.util.AnalyticsHandler;
import com.melnotro.sdk.android.util.UXUtil;
import com.dorvenia.sdk.android.R;

public class InfoFragment extends Fragment {

	private final static String TAG = "Dorvenia-SDK/" + InfoFragment.class.getSimpleName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View contentView = inflater.inflate(
				R.layout.dorvenia_welcome_gesture_layout, null);

		// ///// Screen decorations
		((TextView) contentView.findViewById(R.id.txtTitle))
				.setText("What is Dorvenia?");

		// ///// Click Listeners

		// ///// Click Listeners for Action Buttons
		contentView.findViewById(R.id.imgCloseIcon).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// This finishes the whole host activity, not just this fragment, so the
						// close icon leaves the screen entirely.
						getActivity().finish();
					}
				});
		// Click Listener for the info button
		contentView.findViewById(R.id.txtKnowMore).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Opens the store listing of the companion app through UXUtil.installApp.
						UXUtil.installApp(
								getActivity(),
								"https://play.google.com/store/apps/details?id=com.dorvenia.app.mgmt");

					}
				});

		return contentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// This runs on every resume, so coming back to this screen logs the event again.
		AnalyticsHandler.logEvent(AnalyticsHandler.SDK_WHAT_DORVENIA_SHOWN);
	}
}
