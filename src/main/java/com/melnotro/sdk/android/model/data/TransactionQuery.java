/*
 * Getters return the formatted text, not a Date. Each setter formats at once, so new Date(0)
 * becomes 1970-01-01T00:00:00Z whatever the device's time zone.
 */
package com.melnotro.sdk.android.model.data;

import com.melnotro.sdk.android.util.Util;

import java.util.Date;

/**
 * Time span of a usage query. Both ends are kept as the UTC text of Util.getUTCFormattedDate; an
 * end left unset leaves that side of the span open.
 */
public class TransactionQuery {

	private String start;
	private String end;

	public String getStart() {
		return start;
	}

	public void setStart(Date start) {
		this.start = Util.getUTCFormattedDate(start);
	}

	public String getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = Util.getUTCFormattedDate(end);
	}

	@Override
	public String toString() {
		return "TransactionQuery [start=" + start + ", end=" + end + "]";
	}
}
