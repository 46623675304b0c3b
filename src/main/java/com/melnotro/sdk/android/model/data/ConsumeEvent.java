/*
 * An ORMLite-mapped row that records how many units of a product were consumed, keyed by
 * developer, store, app and product ids. Callers fill it through the setters, and DBUtil inserts,
 * counts, pages and deletes these rows, filtering on the free-plan column. The event time is kept
 * as a formatted UTC string rather than a Date, so it is stored and returned in the same text
 * form.
 */
package com.melnotro.sdk.android.model.data;

import com.melnotro.sdk.android.util.Util;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Represents a consume event
 * 
 * 
 */
@DatabaseTable
public class ConsumeEvent {
	
	
	/**
	 * Must equal the field name isFreePlanEvent, because ORMLite names columns after fields by
	 * default and DBUtil passes this constant to eq() when counting and querying events.
	 */
	public final static String COLUMN_IS_FREE_PLAN_EVENT = "isFreePlanEvent";

	/**
	 * Filled in by the database on insert; with no setter it stays null until the row has been
	 * created.
	 */
	@DatabaseField(generatedId = true)
	private Integer id;

	@DatabaseField
	private String developerId;

	@DatabaseField
	private String eventTime;

	@DatabaseField
	private String transactionId;

	@DatabaseField
	private String storeId;

	@DatabaseField
	private String appId;

	@DatabaseField
	private String productId;

	@DatabaseField
	private int consumedUnits;
	
	@DatabaseField(canBeNull=true)
	private String trackerCookie;
	
	@DatabaseField
	private boolean isFreePlanEvent;


	public String getDeveloperId() {
		return developerId;
	}

	public void setDeveloperId(String developerId) {
		this.developerId = developerId;
	}

	public String getEventTime() {
		return eventTime;
	}

	/**
	 * Takes a Date but stores only the string from Util.getUTCFormattedDate, so getEventTime
	 * returns that text and not a Date.
	 */
	public void setEventTime(Date eventTimeDate) {
		this.eventTime = Util.getUTCFormattedDate(eventTimeDate);
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}


	public String getStoreId() {
		return storeId;
	}

	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public int getConsumedUnits() {
		return consumedUnits;
	}

	public void setConsumedUnits(int consumedUnits) {
		this.consumedUnits = consumedUnits;
	}

	public String getTrackerCookie() {
		return trackerCookie;
	}

	public void setTrackerCookie(String trackerCookie) {
		this.trackerCookie = trackerCookie;
	}

	public boolean isFreePlanEvent() {
		return isFreePlanEvent;
	}

	public void setFreePlanEvent(boolean isFreePlanEvent) {
		this.isFreePlanEvent = isFreePlanEvent;
	}

	@Override
	public String toString() {
		return "ConsumeEvent [id=" + id + ", developerId=" + developerId
				+ ", eventTime=" + eventTime + ", transactionId="
				+ transactionId + ", storeId=" + storeId + ", appId=" + appId
				+ ", productId=" + productId + ", consumedUnits=" + consumedUnits
				+ ", trackerCookie="+trackerCookie+", isFreePlanEvent="+isFreePlanEvent
				+ "]";
	}
}
