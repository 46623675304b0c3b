/*
 * Maps three pager positions to fragments, making a new one on each getItem call.
 */
package com.melnotro.sdk.android.ux;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Pager of the welcome screen: the welcome summary, the plan picker and what Dorvenia is.
 */
public class WelcomePagerAdapter extends FragmentStatePagerAdapter {

	public WelcomePagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		switch (position) {
		case 0:
			return new WelcomeFragment();
		case 1:
			return new PlanFragment();
		// Catches position 2 and anything beyond; getCount keeps the pager from asking past 2.
		default:
			return new InfoFragment();
		}
	}

	@Override
	public int getCount() {
		return 3;
	}
}
