/*
 * Opens the SQLite database dorvenia.db at schema version 2 through ORMLite, with table settings
 * read from a raw config resource. It creates the four entity tables on first open and drops and
 * rebuilds them on any version change. It hands out one DAO per entity, each made on first request
 * and then reused, and DBUtil runs every query through these getters. The column-name constants
 * are shared with DBUtil's query builders.
 */
package com.melnotro.sdk.android.model.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.melnotro.sdk.android.Log;
import com.melnotro.sdk.android.model.data.App;
import com.melnotro.sdk.android.model.data.AppAuthResponse;
import com.melnotro.sdk.android.model.data.AvailableUnit;
import com.melnotro.sdk.android.model.data.ConsumeEvent;
import com.dorvenia.sdk.android.R;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Ormlite database helper class
 * 
 * 
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	private static final String TAG = "Dorvenia-SDK/"
			+ DatabaseHelper.class.getSimpleName();
	/**
	 * Database name
	 */
	public static final String DATABASE_NAME = "dorvenia.db";

	/**
	 * Database version
	 */
	public static final int DATABASE_VERSION = 2;

	/**
	 * These strings are the column names DBUtil passes to eq(); each must match the field name in
	 * the entity classes, because ORMLite derives column names from field names.
	 */
	public final static String COLUMN_PRODUCT_ID = "productId";
	public final static String COLUMN_APP_ID = "appId";
	public final static String COLUMN_STORE_ID = "storeId";
	public final static String COLUMN_DEVELOPER_ID = "developerId";
	public final static String COLUMN_APP_KEY_DIGEST = "appKeyDigest";

	/**
	 * Each DAO field is null until its getter first runs, and holds the same instance after that.
	 */
	private Dao<App, Integer> appDao;
	private Dao<AvailableUnit, Integer> availableUnitsDao;
	private Dao<AppAuthResponse, Integer> appAuthResponseDao;
	private Dao<ConsumeEvent, Integer> consumeEventDao;

	public DatabaseHelper(Context context) {
		// The config resource lets ORMLite load table settings from a file instead of reading the
		// entity annotations at runtime.
		super(context, DATABASE_NAME, null, DATABASE_VERSION,
				R.raw.dorvenia_ormlite_config);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper#onCreate(android
	 * .database.sqlite.SQLiteDatabase,
	 * com.j256.ormlite.support.ConnectionSource)
	 */
	@Override
	public void onCreate(SQLiteDatabase sqliteDatabase,
			ConnectionSource connectionSource) {
		// Tables are created one after another, so an exception stops the ones later in the list;
		// it is only logged and not rethrown.
		try {
			Log.d(TAG, "onCreate");
			TableUtils.createTable(connectionSource, App.class);
			TableUtils.createTable(connectionSource, AvailableUnit.class);
			TableUtils.createTable(connectionSource, AppAuthResponse.class);
			TableUtils.createTable(connectionSource, ConsumeEvent.class);
		} catch (SQLException e) {
			Log.e(TAG, "Unable to create datbases", e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper#onUpgrade(android
	 * .database.sqlite.SQLiteDatabase,
	 * com.j256.ormlite.support.ConnectionSource, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sqliteDatabase,
			ConnectionSource connectionSource, int oldVer, int newVer) {
		Log.d(TAG, "onUpgrade, oldVer: "+oldVer+" ,newVer: "+newVer);

		// Every version change drops all four tables, consume events included, and creates them in
		// the new schema. No row is carried over.
		try {
			// The true argument makes ORMLite ignore errors such as a missing table, so a drop
			// does not throw when a table is absent.
			TableUtils.dropTable(connectionSource, App.class, true);
			TableUtils.dropTable(connectionSource, AvailableUnit.class, true);
			TableUtils.dropTable(connectionSource, AppAuthResponse.class, true);
			TableUtils.dropTable(connectionSource, ConsumeEvent.class, true);
		} catch (SQLException e) {
			Log.wtf(TAG, e);
		}
		// Recreation runs even when a drop threw, reusing the same connection source as onUpgrade.
		onCreate(sqliteDatabase, connectionSource);

	}

	public Dao<App, Integer> getAppDao() throws SQLException {
		if (appDao == null) {
			appDao = getDao(App.class);
		}
		return appDao;
	}

	public Dao<AvailableUnit, Integer> getAvailableUnitsDao()
			throws SQLException {
		if (availableUnitsDao == null) {
			availableUnitsDao = getDao(AvailableUnit.class);
		}
		return availableUnitsDao;
	}

	public Dao<AppAuthResponse, Integer> getAppAuthResponseDao()
			throws SQLException {
		if (appAuthResponseDao == null) {
			appAuthResponseDao = getDao(AppAuthResponse.class);
		}
		return appAuthResponseDao;
	}

	public Dao<ConsumeEvent, Integer> getConsumeEventDao() throws SQLException {
		if (consumeEventDao == null) {
			consumeEventDao = getDao(ConsumeEvent.class);
		}
		return consumeEventDao;
	}

	/**
	 * Deletes every row but keeps the tables and schema, unlike onUpgrade. A failure on one table
	 * skips the later ones and is only logged.
	 */
	public void clearDB() {
		try {
			Log.d(TAG, "clearDB");
			TableUtils.clearTable(getConnectionSource(), App.class);
			TableUtils.clearTable(getConnectionSource(), AvailableUnit.class);
			TableUtils.clearTable(getConnectionSource(), AppAuthResponse.class);
			TableUtils.clearTable(getConnectionSource(), ConsumeEvent.class);
		} catch (SQLException e) {
			Log.wtf(TAG, e);
		}
	}

}
