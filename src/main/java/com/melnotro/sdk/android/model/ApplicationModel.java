/*
 * Sets up and holds the SDK's model layer. On construction it refreshes remote config, opens the
 * ORMLite database helper, and builds each sub-model with a reference back to itself, ending with
 * the alarm that schedules periodic flushing of consume events. Sub-models send server calls
 * through processHttpRequest or request, which POST a Gson-encoded NetworkRequestObject and decode
 * the reply. A session error code signs the user out, and a newer lastUpdate stamp in most replies
 * starts a sync of available units. The shared database helper, the session key and the
 * controller's auth listeners are reached through this object.
 */
package com.melnotro.sdk.android.model;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;

import com.melnotro.config.ConfigHandler;
import com.melnotro.sdk.android.Log;
import com.melnotro.sdk.android.controller.MelnotroController;
import com.melnotro.sdk.android.controller.MelnotroException;
import com.melnotro.sdk.android.model.data.AvailableUnit;
import com.melnotro.sdk.android.model.data.NetworkRequestObject;
import com.melnotro.sdk.android.model.data.NetworkResponseObject;
import com.melnotro.sdk.android.model.db.DBUtil;
import com.melnotro.sdk.android.model.db.DatabaseHelper;
import com.melnotro.sdk.android.model.net.HTTPConnectRequest;
import com.melnotro.sdk.android.model.worker.Worker;
import com.melnotro.sdk.android.util.Util;
import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.IOException;
import java.sql.SQLException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class ApplicationModel {

	private static final String TAG = "Dorvenia-SDK/" + ApplicationModel.class.getSimpleName();

	private Context mAppContext;
	
	// sub models
	private SessionModel mSessionModel;
	private SignupModel mSignupModel;
	private LoginModel mLoginModel;
	private AppsModel mAppsModel;
	private PlansModel mPlansModel;
	private KittyModel mKittyModel;
	private UsageModel mUsageModel;
	private AnalyticsModel mAnalyticsModel;
	private StatsModel mStatsModel;
	private PreAuthModel mPreAuthModel;
	private AlarmModel mAlarmModel;
	
	private Worker mWorker;	
	
	private MelnotroController mController;
	
	public ApplicationModel(Context appContext, MelnotroController controller) {
		mAppContext = appContext;
		mController = controller;
		init();
	}
	
	/**
	 * The database helper is obtained before any sub-model is built, so sub-models can reach it.
	 * AlarmModel is created last. The method always returns true, and the constructor ignores the
	 * result.
	 */
	private boolean init() {
		
		//------- refresh config
		String configUrl = "https://consumer.vendor.example/auth/preauth/blsettings";
		ConfigHandler.refreshConfig(configUrl, Util.getSharedPref(mAppContext));

		// create db helper object
		mDatabaseHelper = getDatabaseHelper();
		
		
		// Each sub-model receives this object while it is still being constructed, so fields
		// assigned further down are still null at that moment.
		mSessionModel = new SessionModel(this);
		mSignupModel = new SignupModel(this);
		mLoginModel = new LoginModel(this);
		mAppsModel = new AppsModel(this);
		mPlansModel = new PlansModel(this);
		mKittyModel = new KittyModel(this);
		mUsageModel = new UsageModel(this);
		mAnalyticsModel = new AnalyticsModel(this);
		mStatsModel = new StatsModel(this);
		mWorker = new Worker("WorkerThread", this);
		mPreAuthModel = new PreAuthModel(this);
		// AlarmModel's constructor calls register() at once, so building it schedules the first
		// flush broadcast three hours from now. Because FLAG_UPDATE_CURRENT is used with a fixed
		// request code, a second ApplicationModel replaces that alarm rather than adding another.
		mAlarmModel = new AlarmModel(this);
		
		return true;
	}
	
	MelnotroController getController() {
		return mController;
	}

	public void close() {
	}

	public Context getApplicationContext() {
		return mAppContext;
	}
	
	public ContentResolver getContentResolver() {
		return mAppContext.getContentResolver();
	}
	
	/**
	 * A new client is built for every request, with a 30 s connect timeout and a 60 s socket read
	 * timeout, so no connection is shared between calls.
	 */
	private HttpClient getHttpClient() {
		HttpClient httpClient = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 30000); //Timeout Limit
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 60000);
		return httpClient;
	}
	
	/***
	 * Posts the request object as JSON to the url and returns the parsed response.
	 * @throws MelnotroException 
	 */
	public NetworkResponseObject processHttpRequest(String url, NetworkRequestObject nwRqObject) throws MelnotroException {
		try {
			HTTPConnectRequest request = new HTTPConnectRequest(url);
			
			Log.e(TAG, "\n*****START*****");
			Log.d(TAG, "Requesting URL: " + url);
			
			Gson gson = new Gson();
			// convert network object to string
			String postStr = gson.toJson(nwRqObject);
			request.setPostData(postStr);
			
			// Any HTTP status other than 200 throws code 131 before the body is read or decoded.
			HttpResponse response = getHttpClient().execute(request.getPostRequest());
			
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new MelnotroException(131,
						"Oops, Server returned error. Status Code - " + response.getStatusLine().getStatusCode());
			}

			// get network response string
			NetworkResponseObject nwResponse = gson.fromJson(
					Util.getInputStreamFromHTTP(response),
					NetworkResponseObject.class);
			
			Log.d(TAG, "Response: " + nwResponse);
			Log.e(TAG, "******END******\n");
			
			// Error codes 1101 and 1102 sign the user out, and doSessionLogout always throws 1102,
			// so the sync check and return below are skipped. Other nonzero statuses fall through
			// and are returned for the caller to handle.
			if (nwResponse.getStatus() != 0 ) {
				int errorCode = nwResponse.getErrorCode();
				if (errorCode == 1101 ||
						errorCode == 1102) {
					// we need to logout
					doSessionLogout();
				}
			}
			
			// check for the sync
			if (!url.equals(URLMapper.getURL(14))) {
				// Replies from any URL except type 14 can start a sync. With a stored stamp of
				// 1200, a reply carrying lastUpdate 1500 triggers syncAvailableUnits, while a
				// reply carrying 1200 does not.
				NetworkResponseObject.Response res = nwResponse.getResponse();
				if (res != null && checkSyncRequired(res.getLastUpdate())) {
					mUsageModel.syncAvailableUnits();
				}
			}
			
			return nwResponse;
			
		} catch (IOException e) {
			// Only IOException is converted here, to code 201. Runtime failures such as a Gson
			// parse error propagate unchanged to the caller.
			throw new MelnotroException(201, "Oops, Network Error.\nPlease check your data connection.");
		}
	}
	
	/**
	 * A missing preference reads as 0, so until the stamp is first stored, any positive lastUpdate
	 * asks for a sync. This method only reads the stamp and never writes it.
	 */
	private boolean checkSyncRequired(long lastUpdate) {
		SharedPreferences pref = Util.getSharedPref(mAppContext);
		long oldLastUpdate = pref.getLong("syncLastUpdateTS", 0L);
		return lastUpdate > oldLastUpdate;
	}
	
	/**
	 * Signs out first, then always throws 1102, so a session-expired reply never returns normally
	 * to the caller of processHttpRequest.
	 */
	private void doSessionLogout() throws MelnotroException {
		mSignupModel.signout();
		throw new MelnotroException(1102, "Session Ivalid or Expired. Signin required.");
	}
	
	/**********************************************************************************
	 *                                 DATABASE
	 **********************************************************************************/
	
	 /**
     * Database helper which creates and upgrades the database and provides the DAOs for the app.
     */
    private DatabaseHelper mDatabaseHelper = null;
	
    /**
     * Fetches the helper once from OpenHelperManager and caches it. Because init calls this, later
     * calls return the same instance.
     */
    public DatabaseHelper getDatabaseHelper() {
    	if (mDatabaseHelper == null) {
    		mDatabaseHelper = OpenHelperManager.getHelper(mAppContext, DatabaseHelper.class);
    	}
    	return mDatabaseHelper;
    }
    
	/**
	 * Reads the field directly instead of going through getDatabaseHelper, so it depends on init
	 * having already set the helper.
	 */
	public void deleteDatabase() {
		mDatabaseHelper.clearDB();
	}

	/**********************************************************************************
	 *                                 GETTERS
	 **********************************************************************************/

	public SessionModel getSessionModel() {
		return mSessionModel;
	}

	public SignupModel getSignupModel() {
		return mSignupModel;
	}

	public LoginModel getLoginModel() {
		return mLoginModel;
	}
	
	public AppsModel getAppsModel() {
		return mAppsModel;
	}
	
	public PlansModel getPlansModel() {
		return mPlansModel;
	}
	
	public KittyModel getKittyModel() {
		return mKittyModel;
	}
	
	public UsageModel getUsageModel() {
		return mUsageModel;
	}
	
	public AnalyticsModel getAnalyticsModel() {
		return mAnalyticsModel;
	}
	
	public PreAuthModel getPreAuthModel() {
		return mPreAuthModel;
	}
	
	public StatsModel getStatsModel() {
		return mStatsModel;
	}
	
	public Worker getWorker() {
		return mWorker;
	}
	
	/**********************************************************************************
	 *                                 COMMON FUNCTIONALITIES
	 **********************************************************************************/
	
	void notifyAuthFailure(final int error, final String err) {
		// Listeners are called synchronously on the calling thread, in the order the controller
		// returns them. An exception thrown by one listener stops the remaining ones.
		for (MelnotroController.AuthListener l : mController.getAllAuthListeners()) {
			l.onAuthFailure(error, err);
		}		
	}
	
	void notifyAuthSuccess(final String dorveniaId, final String email, final String token) {
		for (MelnotroController.AuthListener l : mController.getAllAuthListeners()) {
			l.onAuthSuccessful(dorveniaId, email, token);
		}
	}
	
	/**
	 * Uses the same code 1102 as a server-side expired session, so callers see one code for both
	 * cases.
	 */
	void checkValidSession() throws MelnotroException {
		boolean validSession = mSessionModel.isValidSession();
		if (!validSession) {
			throw new MelnotroException(1102, "Oops, Invalid session. Signin to Dorvenia App!");
		}
	}
	
	/**
	 * A request whose context carries the session key.
	 */
	NetworkRequestObject newRequest() {
		com.melnotro.sdk.android.model.data.Context context = new com.melnotro.sdk.android.model.data.Context();
		// The session key is read when the request is built, so a request object kept across a
		// sign-out still carries the old key.
		context.setSessionKey(mSessionModel.getSessionKey());
		NetworkRequestObject networkObject = new NetworkRequestObject();
		networkObject.setContext(context);
		return networkObject;
	}

	/**
	 * Posts to URLMapper's url of urlType. A nonzero server status throws with the server's code
	 * and message; other failures are wrapped in a MelnotroException.
	 */
	NetworkResponseObject.Response request(int urlType, NetworkRequestObject networkObject)
			throws MelnotroException {
		try {
			NetworkResponseObject nwResponse = processHttpRequest(URLMapper.getURL(urlType), networkObject);
			if (nwResponse.getStatus() != 0) {
				throw new MelnotroException(nwResponse.getErrorCode(), nwResponse.getMessage());
			}
			return nwResponse.getResponse();
		} catch (MelnotroException be) {
			// MelnotroException is caught and rethrown first, so the generic handler below does
			// not log and re-wrap codes such as 131, 201 or 1102.
			throw be;
		} catch (Exception e) {
			Log.wtf(TAG, e);
			throw new MelnotroException(e);
		}
	}

	/**
	 * Replaces the whole table. Existing rows are deleted even when response is null, so a null
	 * response leaves the table empty. A failed delete is only logged and inserts still run.
	 * Failures on single units are logged and skipped, so the table can end up holding part of
	 * the list.
	 */
	void saveAvailableUnits(final NetworkResponseObject.Response response) {
		try {
			// delete all previous
			int deletedRows = getDatabaseHelper().getAvailableUnitsDao().deleteBuilder().delete();
			Log.i(TAG, "Available units cleared: " + deletedRows);

		} catch (SQLException e) {
			Log.wtf(TAG, e);
		}
		if (response != null && response.getAvailableUnits() != null) {
			for (AvailableUnit au: response.getAvailableUnits()) {
				// add now
				try {
					DBUtil.createOrUpdate(getDatabaseHelper(), au);
				} catch (Exception e) {
					Log.wtf(TAG, e);
				}
			}
		}
	}
}
