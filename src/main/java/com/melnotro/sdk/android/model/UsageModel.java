/*
 * Gates, records and reports consumption of metered product units on the device. canConsume checks
 * the locally cached AvailableUnit row; when that falls short, it flushes pending consume events
 * and re-syncs units from the server before it picks an error code. consume stores a ConsumeEvent
 * in the local database, bumps a per-day usage counter in shared preferences, schedules a worker
 * sync and deducts units from the cached row. The flush methods drain stored events to the server
 * in batches, deleting each sent batch, and stamp the shared-preference timestamps that
 * checkForConsumePing reads to work out the next sync delay. procure skips the local ledger and
 * sends one event straight to the server.
 */
package com.melnotro.sdk.android.model;

import android.content.SharedPreferences;

import com.melnotro.config.Config;
import com.melnotro.config.ConfigHandler;
import com.melnotro.sdk.android.Log;
import com.melnotro.sdk.android.controller.MelnotroException;
import com.melnotro.sdk.android.model.data.AppAuthResponse;
import com.melnotro.sdk.android.model.data.AvailableUnit;
import com.melnotro.sdk.android.model.data.ConsumeEvent;
import com.melnotro.sdk.android.model.data.Context;
import com.melnotro.sdk.android.model.data.NetworkRequestObject;
import com.melnotro.sdk.android.model.data.NetworkResponseObject;
import com.melnotro.sdk.android.model.db.DBUtil;
import com.melnotro.sdk.android.util.AnalyticsHandler;
import com.melnotro.sdk.android.util.Util;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsageModel {

    private static final String TAG = "Dorvenia-SDK/" + UsageModel.class.getSimpleName();

    /**
     * Supplies the database helper, session, worker, HTTP access and Android context that every
     * method here depends on.
     */
    private ApplicationModel mAppModel;

    public UsageModel(ApplicationModel aAppModel) {
        mAppModel = aAppModel;
    }

    /**
     * Returns normally when consumption is allowed and otherwise throws with a code. Example for
     * units=5 when the local row is short: if after the sync avail=2 and maxAllowed=10, it throws
     * 1632. If maxAllowed=3 and planRemaining=4, it throws 1633. If maxAllowed=3 and
     * planRemaining=6, it throws 1602.
     */
    public void canConsume(final String developerId, final String storeId, final String appId,
            final String productId, final int units) throws MelnotroException {
        Log.i(TAG, "canConsume, productId: " + productId + " ,units: " + units);
        AvailableUnit au = getLocalAvailableUnit(developerId, storeId, appId, productId);
        Log.d(TAG, "Local Available units: " + au);
        // No cached row at all means the product has no subscription here, so no server round trip
        // is tried.
        if (au == null) {
            throw new MelnotroException(1501,
                            "Product is not subscribed. Choose a plan");
        } else if (au.getAvailUnits() >= units) {
            Log.i(TAG, "Hurray! Product allowed to be consumed");
        } else {
            Log.i(TAG, "Going for RE-LEasing of the product");
            try {
                // Pending events are pushed before the sync, so the refreshed counts are fetched
                // after them. A flush failure is only logged so that the sync still runs.
                flushConsumeEvents();
            } catch (MelnotroException e) {
                Log.wtf(TAG, e);
            }
            // This returns silently on an invalid session, in which case the re-read below sees
            // the same local row.
            syncAvailableUnits();
            // Re-read because the sync may have replaced the cached row.
            au = getLocalAvailableUnit(developerId, storeId, appId, productId);
            Log.d(TAG, "After re-leasing, Available units: " + au);
            if (au == null) {
                throw new MelnotroException(1633,
                        "Not allowed to consume, user needs to subscribe to a paid plan");
            } else if (au.getAvailUnits() >= units) {
                Log.i(TAG, "Hurray! Product allowed to be consumed");
            } else if (au.getMaxAllowedUnits() >= units) {
                Log.i(TAG, "Not allowed to consume, but can try PROCURING");
                throw new MelnotroException(1632,
                        "Not allowed to consume, but can try PROCURING");
            } else if (au.getPlanRemainingUnits() < units) {
                Log.i(TAG, "Not allowed to consume, user needs to subscribe to a paid plan");
                throw new MelnotroException(1633,
                        "Not allowed to consume, user needs to subscribe to a paid plan");
            } else {
                Log.e(TAG, "Kitty topup required");
                throw new MelnotroException(1602, "Topup your kitty");
            }
        }

    }

    /**
     * Records a local consume event and deducts the units from the local available units.
     * 
     * @param appKeyDigest
     * @param productId
     * @param units
     * @throws MelnotroException
     */
    public void consume(String appKeyDigest, final String productId, final int units)
            throws MelnotroException {
        Log.i(TAG, "consume");

        // The session is checked first, so nothing is read or written for an invalid session.
        mAppModel.checkValidSession();

        AppAuthResponse appAuth = DBUtil.getAppAuthResponse(mAppModel.getDatabaseHelper(),
                appKeyDigest);
        // Throws unless allowed, so everything below runs only for a permitted amount. It may also
        // have synced, which is why the row is fetched again afterwards.
        canConsume(appAuth.getDeveloperId(), appAuth.getStoreId(), appAuth.getAppId(), productId,
                units);

        AvailableUnit au = getLocalAvailableUnit(appAuth.getDeveloperId(), appAuth.getStoreId(),
                appAuth.getAppId(), productId);
        // This flag routes the event to the slow (free plan) or fast ping queue and config.
        boolean isFreePlanEvent = mAppModel.getPlansModel().isFreePlanSubscribed(au);

        ConsumeEvent ce = new ConsumeEvent();
        ce.setDeveloperId(appAuth.getDeveloperId());
        ce.setStoreId(appAuth.getStoreId());
        ce.setAppId(appAuth.getAppId());
        ce.setProductId(productId);
        ce.setEventTime(new Date());
        ce.setConsumedUnits(units);
        // A fresh random id is set on every event.
        ce.setTransactionId(Util.getUUIDVariant4());
        ce.setTrackerCookie(au.getTrackerCookie());
        ce.setFreePlanEvent(isFreePlanEvent);

        // The event is persisted before the deduction. If the update below fails, the event stays
        // recorded while the cached count is not reduced.
        try {
            DBUtil.create(mAppModel.getDatabaseHelper(), ce);
        } catch (SQLException e) {
            throw new MelnotroException(1631,
                    "DB error, this should not happen", e);
        }
        // The usage key is appId and productId joined with no separator.
        updateLocalDailyUsage(appAuth.getAppId() + productId, units);
        // Runs after the insert, so the count it reads includes this event.
        checkForConsumePing(isFreePlanEvent);
        // Deduction happens on the in-memory row and only takes effect once the update below
        // succeeds.
        au.deductUnits(units);

        try {
            DBUtil.update(mAppModel.getDatabaseHelper(), au);
        } catch (SQLException e) {
            Log.wtf(TAG, e);
            throw new MelnotroException(1631,
                    "Not able to update DB. This should not happen.");
        }
    }

    /**
     * Schedules the sync of consume events based on the slow or fast consume ping config
     * 
     * @param aIsFreePlanEvent
     * @throws MelnotroException
     */
    private void checkForConsumePing(final boolean aIsFreePlanEvent) throws MelnotroException {
        // Picks the slow config and timestamp key for free-plan events, and the fast ones
        // otherwise.
        Config.ConsumePing consumePing = null;
        String prevTSKey = null;
        if (aIsFreePlanEvent) {
            consumePing = ConfigHandler.getConfig().getAppSDK().getSlowConsumePingConfig();
            prevTSKey = "consumeSlowPingTS";
        } else {
            consumePing = ConfigHandler.getConfig().getAppSDK().getFastConsumePingConfig();
            prevTSKey = "consumeFastPingTS";
        }

        // With count at or above the events limit, the sync is scheduled with no delay. With more
        // than one event, it is scheduled for what remains of the time window since the last
        // flush. With exactly one event, it waits the full time limit. A count of zero schedules
        // nothing.
        long count = DBUtil.countOfConsumeEvents(mAppModel.getDatabaseHelper(), aIsFreePlanEvent);
        if (count >= consumePing.getEventsLimit()) {
            Log.d(TAG, "Consume Ping - Event count Expired");
            mAppModel.getWorker().syncConsumeEvents(0, aIsFreePlanEvent);
        } else if (count > 1) {
            long startTime = Util.getSharedPref(mAppModel.getApplicationContext()).getLong(
                    prevTSKey, 0);
            // Elapsed seconds since the last flush of this queue; with no stored timestamp the
            // default 0 makes this huge, giving a zero delay.
            long timeDiff = (System.currentTimeMillis() - startTime) / 1000;
            // Example with timeLimit=300: a flush 120 s ago gives a delay of 180, and one 400 s
            // ago gives 0.
            int delaySeconds = (int) ((timeDiff > consumePing.getTimeLimit()) ? 0 : consumePing
                    .getTimeLimit() - timeDiff);
            mAppModel.getWorker().syncConsumeEvents(delaySeconds, aIsFreePlanEvent);
        } else if (count == 1) {
            mAppModel.getWorker().syncConsumeEvents(consumePing.getTimeLimit(), aIsFreePlanEvent);
        }
    }

    /**
     * Unlike consume, this writes no local event and deducts no cached units. It sends one event
     * synchronously to URL type 16, and any server error surfaces as a MelnotroException.
     */
    public void procure(String appKeyDigest, final String productId, final int units)
            throws MelnotroException {

        Log.i(TAG, "procure");
        mAppModel.checkValidSession();

        AppAuthResponse appAuth = DBUtil.getAppAuthResponse(mAppModel.getDatabaseHelper(),
                appKeyDigest);

        // Daily usage is recorded before the server call, so it counts even when the request
        // fails.
        updateLocalDailyUsage(appAuth.getAppId() + productId, units);

        doServerConsumeProcure(16, appKeyDigest, productId, units);
    }

    /**
     * Returns null on a cache miss, which callers treat as "not subscribed".
     */
    AvailableUnit getLocalAvailableUnit(String developerId, String storeId, String appId,
            String productId) throws MelnotroException {
        Log.i(TAG, "getAvailableUnit, productId: " + productId);
        AvailableUnit au = DBUtil.getAvailableUnits(mAppModel.getDatabaseHelper(), developerId,
                storeId, appId, productId);
        if (au == null) {
            Log.d(TAG, "Oops, misshit on the cache for au");
        }
        return au;
    }

    /**
     * An invalid session returns without error. A non-zero response status throws with the
     * server's code and message.
     */
    public void syncAvailableUnits() throws MelnotroException {
        try {
            Log.d(TAG, "Going for syncAvailableFromServer");

            if (!mAppModel.getSessionModel().isValidSession()) {
                Log.d(TAG, "Seesion invalid, Exiting the syncAvailableFromServer");
                return;
            }

            Context context = new Context();
            context.setSessionKey(mAppModel.getSessionModel().getSessionKey());

            NetworkRequestObject networkObject = new NetworkRequestObject();
            networkObject.setContext(context);

            NetworkResponseObject nwResponse = mAppModel.processHttpRequest(
                    URLMapper.getURL(14), networkObject);

            if (nwResponse.getStatus() != 0) {
                throw new MelnotroException(nwResponse.getErrorCode(), nwResponse.getMessage());
            }
            // Saved regardless of content, while the last-update timestamp below is written only
            // for a non-null response.
            mAppModel.saveAvailableUnits(nwResponse.getResponse());
            if (nwResponse.getResponse() != null) {
                Util.getSharedPref(mAppModel.getApplicationContext())
                        .edit()
                        .putLong("syncLastUpdateTS", nwResponse.getResponse().getLastUpdate())
                        .commit();
            }
            Log.d(TAG, "Succesfully synced the available units");
        } catch (MelnotroException be) {
            throw be;
        } catch (Exception e) {
            throw new MelnotroException(e);
        }
    }

    /**
     * urlType picks the endpoint through URLMapper, and the request carries exactly one event
     * built from the stored app auth.
     */
    private void doServerConsumeProcure(int urlType, String appKeyDigest, final String productId,
            final int units) throws MelnotroException {
        try {

            Log.i(TAG, "doServerConsumeProcure");

            AppAuthResponse appAuth = DBUtil.getAppAuthResponse(mAppModel.getDatabaseHelper(),
                    appKeyDigest);

            Context context = new Context();
            context.setSessionKey(mAppModel.getSessionModel().getSessionKey());

            NetworkRequestObject networkObject = new NetworkRequestObject();
            networkObject.setContext(context);
            ConsumeEvent ce = new ConsumeEvent();
            ce.setDeveloperId(appAuth.getDeveloperId());
            ce.setStoreId(appAuth.getStoreId());
            ce.setAppId(appAuth.getAppId());
            ce.setProductId(productId);
            ce.setEventTime(new Date());
            ce.setConsumedUnits(units);

            networkObject.addConsumeEvent(ce);

            NetworkResponseObject nwResponse = mAppModel.processHttpRequest(
                    URLMapper.getURL(urlType), networkObject);

            if (nwResponse.getStatus() != 0) {
                throw new MelnotroException(nwResponse.getErrorCode(), nwResponse.getMessage());
            }
            Log.d(TAG, "Successfullly Procured");
        } catch (MelnotroException be) {
            throw be;
        } catch (Exception e) {
            throw new MelnotroException(e);
        }
    }

    /**
     * Flushing consume events to server
     * 
     * @param aIsFreePlanEvent
     * @throws MelnotroException
     */
    public void flushConsumeEvents(boolean aIsFreePlanEvent) throws MelnotroException {

        // On an invalid session the timestamp is not stamped, so later ping delays still measure
        // from the previous flush.
        if (!mAppModel.getSessionModel().isValidSession()) {
            Log.d(TAG, "Aborting flushing - Invalid session");
            return;
        }

        // Batch size comes from the slow or fast config to match the queue being drained.
        boolean isContinue = true;
        int maxBatchEvents = 0;
        String prevTSKey = null;
        if (aIsFreePlanEvent) {
            maxBatchEvents = ConfigHandler.getConfig().getAppSDK().getSlowConsumePingConfig()
                    .getMaxEventsForEachBatch();
            prevTSKey = "consumeSlowPingTS";
        } else {
            maxBatchEvents = ConfigHandler.getConfig().getAppSDK().getFastConsumePingConfig()
                    .getMaxEventsForEachBatch();
            prevTSKey = "consumeFastPingTS";
        }

        // Each pass fetches up to maxBatchEvents of this queue and sends them, and doServerConsume
        // deletes them so the next fetch returns the following batch. A SQLException leaves events
        // null and ends the loop, while a server error throws out before the timestamp is written.
        do {
            List<ConsumeEvent> events = null;
            try {
                events = DBUtil.getConsumeEvents(mAppModel.getDatabaseHelper(), maxBatchEvents,
                        aIsFreePlanEvent);
            } catch (SQLException e) {
                Log.wtf(TAG, e);
            }

            if ((events != null) && (events.size() > 0)) {
                doServerConsume(events);
            } else {
                isContinue = false;
            }
        } while (isContinue);

        // checkForConsumePing reads this value to measure how long ago this queue was flushed.
        Util.getSharedPref(mAppModel.getApplicationContext()).edit()
                .putLong(prevTSKey, System.currentTimeMillis()).commit();

    }

    /**
     * Flushing consume events to server
     * 
     * @throws MelnotroException
     */
    public void flushConsumeEvents() throws MelnotroException {
        // Drains events from both queues, using the fast config's batch size, then resets both
        // ping timestamps.
        Log.d(TAG, "Starting flushing the consume events -->");

        if (!mAppModel.getSessionModel().isValidSession()) {
            Log.d(TAG, "Aborting flushing - Invalid session");
            return;
        }

        boolean isContinue = true;
        int maxBatchEvents = 0;

        do {
            List<ConsumeEvent> events = null;
            try {
                // The config is re-read on every pass.
                maxBatchEvents = ConfigHandler.getConfig().getAppSDK().getFastConsumePingConfig()
                        .getMaxEventsForEachBatch();
                events = DBUtil.getConsumeEvents(mAppModel.getDatabaseHelper(), maxBatchEvents);
            } catch (SQLException e) {
                Log.wtf(TAG, e);
            }

            if ((events != null) && (events.size() > 0)) {
                doServerConsume(events);
            } else {
                isContinue = false;
            }
        } while (isContinue);

        // Both keys are stamped because both queues were drained.
        Util.getSharedPref(mAppModel.getApplicationContext()).edit()
                .putLong("consumeSlowPingTS", System.currentTimeMillis()).commit();
        Util.getSharedPref(mAppModel.getApplicationContext()).edit()
                .putLong("consumeFastPingTS", System.currentTimeMillis()).commit();
        Log.d(TAG, "Successfully flushed the data");

    }

    /**
     * Posts one batch to URL type 15. A non-zero status logs an analytics failure event with the
     * package name, error code and message before throwing.
     */
    private void doServerConsume(final List<ConsumeEvent> events) throws MelnotroException {
        try {

            Log.i(TAG, "doServerConsume");

            Context context = new Context();
            context.setSessionKey(mAppModel.getSessionModel().getSessionKey());

            NetworkRequestObject networkObject = new NetworkRequestObject();
            networkObject.setContext(context);
            networkObject.setConsumeEvents(events);

            NetworkResponseObject nwResponse = mAppModel.processHttpRequest(
                    URLMapper.getURL(15), networkObject);

            if (nwResponse.getStatus() != 0) {
                Map<String, String> params = new HashMap<String, String>();
                params.put(AnalyticsHandler.APP_ID, mAppModel.getApplicationContext().getPackageName());
                params.put(AnalyticsHandler.ERROR_CODE, String.valueOf(nwResponse.getErrorCode()));
                params.put(AnalyticsHandler.ERROR_MESSAGE, nwResponse.getMessage());
                AnalyticsHandler.logEvent(AnalyticsHandler.ERROR_CONSUME_FAILURE, params);
                // Failed events are dropped as well, so the flush loop does not retry them
                DBUtil.delete(mAppModel.getDatabaseHelper(), events);
                throw new MelnotroException(nwResponse.getErrorCode(), nwResponse.getMessage());
            } else {
                Log.d(TAG, "Successfullly consumed");
                DBUtil.delete(mAppModel.getDatabaseHelper(), events);
            }
        } catch (MelnotroException be) {
            throw be;
        } catch (Exception e) {
            throw new MelnotroException(e);
        }
    }

    // Stored value has the form "yyyy-MM-dd/units"; units are summed within the same day
    public synchronized void updateLocalDailyUsage(String key, long units) {
        // Synchronized, so the read-modify-write of this preference is serialized across callers
        // of this instance. Example: stored "<today>/7" plus 3 becomes "<today>/10"; a stored
        // value from another day becomes "<today>/3".
        SharedPreferences sp = Util.getSharedPref(mAppModel.getApplicationContext());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String newvalue = simpleDateFormat.format(Calendar.getInstance().getTime());
        String separator = "/";

        // The stored value is read twice, once for the null check and once for the value itself.
        if (sp.getString(key, null) != null) {
            String value = sp.getString(key, null);

            try {
                // The part before "/" is the date and the part after it is the running total. A
                // value that is malformed or missing either part throws, is logged, and falls
                // through to a fresh value.
                Date lastUpdated = simpleDateFormat.parse(value.split(separator)[0]);
                Calendar cal = Calendar.getInstance();
                cal.setTime(lastUpdated);
                // Compares the stored date with the current time through Util.isSameDay.
                if (Util.isSameDay(Calendar.getInstance(), cal)) {
                    long updatedUnits = Long.parseLong(value.split(separator)[1]) + units;
                    newvalue += separator + updatedUnits;
                    Log.i(TAG, "value added to updateLocalDailyUsage - " + newvalue);
                    sp.edit().putString(key, newvalue).commit();
                    // Returns early so the reset below is skipped.
                    return;
                }
            } catch (Exception e) {
                Log.wtf(TAG, e);
            }
        }
        // Reached for a missing value, a different day or an unparsable value, and it starts the
        // count over at today's units.
        newvalue = newvalue + separator + units;
        Log.i(TAG, " fresh value added to updateLocalDailyUsage - " + newvalue);
        sp.edit().putString(key, newvalue).commit();
    }
}
