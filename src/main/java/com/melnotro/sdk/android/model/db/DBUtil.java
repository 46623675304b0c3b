package com.melnotro.sdk.android.model.db;

import com.melnotro.sdk.android.Log;
import com.melnotro.sdk.android.controller.MelnotroException;
import com.melnotro.sdk.android.model.data.AppAuthResponse;
import com.melnotro.sdk.android.model.data.AvailableUnit;
import com.melnotro.sdk.android.model.data.ConsumeEvent;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

/**
 * Static helpers over the DAOs of DatabaseHelper. Some methods log an SQLException and return null
 * or 0, while others throw it to the caller.
 */
public class DBUtil {
	private final static String TAG = "Dorvenia-SDK/"
			+ DBUtil.class.getSimpleName();

	/**
	 * Get the AppAuthResponse instance for this appKeyDigest
	 * 
	 * @param dbHelper
	 * @param appKeyDigest
	 * @return
	 * @throws MelnotroException 
	 */
	public static AppAuthResponse getAppAuthResponse(DatabaseHelper dbHelper,
			String appKeyDigest) throws MelnotroException {

		// A query failure is only logged. It then falls through to the exception below, so a
		// database error and a missing row both give code 1433.
		List<AppAuthResponse> listResponses = null;
		try {
			listResponses = dbHelper.getAppAuthResponseDao().queryForEq(
					DatabaseHelper.COLUMN_APP_KEY_DIGEST, appKeyDigest);
		} catch (SQLException e) {
			Log.wtf(TAG, e);
		}

		if(listResponses == null || listResponses.isEmpty())
			throw new MelnotroException(1433, "App auth not done or not available!");

		// If several rows share the digest, the first row returned is used.
		return listResponses.get(0);
	}
	
	/**
	 * Get the AppAuthResponse instance for this (appId, developerId, storeId)
	 * 
	 * @param dbHelper
	 * @param appId
	 * @param developerId
	 * @param storeId
	 * @return
	 * @throws MelnotroException
	 */
	public static AppAuthResponse getAppAuthResponse(DatabaseHelper dbHelper,
			String appId, String developerId, String storeId) throws MelnotroException {
		Log.d(TAG, "getAppAuthResponse appId: "+appId+" ,developerId: "+developerId+" ,storeId: "+storeId);

		List<AppAuthResponse> listResponses = null;
		try {
			Dao<AppAuthResponse, Integer> appAuthResponseDao = dbHelper.getAppAuthResponseDao();
			
			PreparedQuery<AppAuthResponse> preparedQuery = appAuthResponseDao
					.queryBuilder().where()
					.eq(DatabaseHelper.COLUMN_APP_ID, appId).and()
					.eq(DatabaseHelper.COLUMN_DEVELOPER_ID, developerId).and()
					.eq(DatabaseHelper.COLUMN_STORE_ID, storeId).prepare();
			listResponses = appAuthResponseDao
					.query(preparedQuery);
		} catch (SQLException e) {
			Log.wtf(TAG, e);
		}
		// Unlike the digest lookup, this returns null rather than throwing, both for no match and
		// for a failed query.
		return listResponses != null && !listResponses.isEmpty() ? listResponses
				.get(0) : null;
	}


	/**
	 * Creates or Updates the AppAuthResponse in DB
	 * 
	 * @param dbHelper
	 * @param appAuthRes
	 * @throws SQLException
	 */
	public static void createOrUpdate(DatabaseHelper dbHelper, AppAuthResponse appAuthRes) throws SQLException {
		Log.d(TAG, "createOrUpdate, AppAuthResponse: "+appAuthRes);

		Dao<AppAuthResponse, Integer> appAuthResponseDao = dbHelper
				.getAppAuthResponseDao();

		// Insert or update is decided by the object's id, not by appId, developerId and storeId.
		appAuthResponseDao.createOrUpdate(appAuthRes);

	}
	
	/**
	 * Get the available units for the following parameters
	 * 
	 * @param dbHelper
	 * @param developerId
	 * @param storeId
	 * @param appId
	 * @param productId
	 * @return
	 */
	public static AvailableUnit getAvailableUnits(DatabaseHelper dbHelper,
			String developerId,
			String storeId, String appId,
			String productId) {
		
		List<AvailableUnit> listAvailableUnits = null;
		AvailableUnit availUnits = null;
		try {
			Dao<AvailableUnit, Integer> availableUnitsDao = dbHelper
					.getAvailableUnitsDao();

			PreparedQuery<AvailableUnit> preparedQuery = availableUnitsDao
					.queryBuilder().where()
					.eq(DatabaseHelper.COLUMN_DEVELOPER_ID, developerId).and()
					.eq(DatabaseHelper.COLUMN_STORE_ID, storeId).and()
					.eq(DatabaseHelper.COLUMN_APP_ID, appId).and()
					.eq(DatabaseHelper.COLUMN_PRODUCT_ID, productId)
					.prepare();
			listAvailableUnits = availableUnitsDao
					.query(preparedQuery);
			
			// With several rows on the same four keys, only the first is used.
			availUnits = listAvailableUnits != null
					&& !listAvailableUnits.isEmpty() ? listAvailableUnits.get(0)
					: null;
		} catch (SQLException e) {
			// Returns null on a failed query, the same as when no row matches.
			Log.wtf(TAG, e);
		}
		return availUnits;
	}

	/**
	 * Creates or update the Available units
	 * 
	 * @param dbHelper
	 * @param newAu
	 * @throws SQLException
	 */
	public static void createOrUpdate(DatabaseHelper dbHelper, AvailableUnit newAu)
			throws SQLException {
		Log.d(TAG, "createOrUpdate, Available Units: "+newAu);

		// Runs before the lookup and save, so whatever it sets on newAu is what gets written.
		newAu.computeAvailUnits();

		// A failed lookup also yields null, which leads to create.
		AvailableUnit oldAu = getAvailableUnits(dbHelper, newAu.getDeveloperId(),
				newAu.getStoreId(), newAu.getAppId(), newAu.getProductId());

		Dao<AvailableUnit, Integer> availableUnitsDao = dbHelper
				.getAvailableUnitsDao();
		if (oldAu == null) {
			Log.d(TAG, "old AU doest not exist creating new one");
			availableUnitsDao.create(newAu);
		} else {
			Log.d(TAG, "Updating old AU");
			// Copying the stored id makes update overwrite that row instead of adding a second one
			// for the same keys.
			newAu.setId(oldAu.getId());
			availableUnitsDao.update(newAu);

		}
	}
	
	/**
	 * Updates the Available Unit in DB
	 * 
	 * @param databaseHelper
	 * @param au
	 * @throws SQLException
	 */
	public static void update(DatabaseHelper databaseHelper, AvailableUnit au)
			throws SQLException {
		Log.d(TAG, "update, Available Units: "+au);
		Dao<AvailableUnit, Integer> availableUnitsDao = databaseHelper
				.getAvailableUnitsDao();
		// Matches by id, so au must already carry the id of a stored row.
		availableUnitsDao.update(au);

	}

	/**
	 * Deletes the available Unit from DB for give (developerId, storeId, appId, productId)
	 * 
	 * @param databaseHelper
	 * @param developerId
	 * @param storeId
	 * @param appId
	 * @param productId
	 * @throws SQLException
	 */
	public static void delete(DatabaseHelper databaseHelper,
			String developerId, String storeId, String appId, String productId)
			throws SQLException {
		Log.d(TAG, "delete, availableUnits");
		AvailableUnit au = getAvailableUnits(databaseHelper, developerId, storeId,
				appId, productId);
		// No matching row means nothing is deleted and no error is raised.
		if (au != null) {
			Dao<AvailableUnit, Integer> availableUnitsDao = databaseHelper
					.getAvailableUnitsDao();
			availableUnitsDao.delete(au);
		}
	}


	/**
	 * Create the consumeEvent in DB
	 * 
	 * @param databaseHelper
	 * @param ce
	 * @throws SQLException
	 */
	public static void create(DatabaseHelper databaseHelper, ConsumeEvent ce)
			throws SQLException {
		Log.d(TAG, "create, consumeEvent: "+ce);
		databaseHelper.getConsumeEventDao().create(ce);
	}


	/**
	 * Returns the count of Consume Events in DB with the given free plan flag
	 * @param databaseHelper
	 * @param isFreePlanEvent
	 * @return
	 */
	public static long countOfConsumeEvents(DatabaseHelper databaseHelper, boolean isFreePlanEvent) {
		long count = 0;
		try {
			Dao<ConsumeEvent, Integer> dao = databaseHelper.getConsumeEventDao();
			QueryBuilder<ConsumeEvent, Integer> qb = dao.queryBuilder();
			count = qb
				.where()
				.eq(ConsumeEvent.COLUMN_IS_FREE_PLAN_EVENT, isFreePlanEvent).countOf();
		} catch (SQLException e) {
			Log.wtf(TAG, e);
		}
		return count;
	}

	/**
	 * Get list of ConsumeEvents
	 * 
	 * @param databaseHelper
	 * @param limit
	 * @param isFreePlanEvent
	 * @return
	 * @throws SQLException
	 */
	public static List<ConsumeEvent> getConsumeEvents(DatabaseHelper databaseHelper, int limit, boolean isFreePlanEvent) throws SQLException {
		// There is no orderBy, so the database picks which rows fill the limit.
		PreparedQuery<ConsumeEvent> query = databaseHelper.getConsumeEventDao().queryBuilder().limit(Long.valueOf(limit)).where().eq(ConsumeEvent.COLUMN_IS_FREE_PLAN_EVENT, isFreePlanEvent).prepare();
		return databaseHelper.getConsumeEventDao().query(query);
	}
	
	/**
	 * Returns ConsumeEvents
	 * 
	 * @param databaseHelper
	 * @param limit
	 * @return
	 * @throws SQLException
	 */
	public static List<ConsumeEvent> getConsumeEvents(DatabaseHelper databaseHelper, int limit) throws SQLException {
		// Returns free plan and other events together.
		PreparedQuery<ConsumeEvent> query = databaseHelper.getConsumeEventDao().queryBuilder().limit(Long.valueOf(limit)).prepare();
		return databaseHelper.getConsumeEventDao().query(query);
	}


	/**
	 * Deletes the list of consume events
	 * 
	 * @param databaseHelper
	 * @param events
	 * @throws SQLException
	 */
	public static void delete(DatabaseHelper databaseHelper,
			List<ConsumeEvent> events) throws SQLException {
		Log.d(TAG, "delete, consumeEvent: "+events);
		// Rows are matched by id, so the events must come from the database.
		databaseHelper.getConsumeEventDao().delete(events);
	}

}
