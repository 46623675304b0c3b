/*
 * Wraps one boolean so a switch can return the plan's resulting state; the constructor sets the
 * field, which is public and writable.
 */
package com.melnotro.sdk.android.model.data;

/**
 * The state of a plan after MelnotroController.switchPlan.
 */
public class SwitchResult {

	/**
	 * True when the plan is subscribed after the switch.
	 */
	public boolean isEnabled;

	public SwitchResult(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	@Override
	public String toString() {
		return "SwitchResult [isEnabled=" + isEnabled + "]";
	}
}
