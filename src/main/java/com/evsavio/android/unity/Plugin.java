package com.evsavio.android.unity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evsavio.android.EvsaVio;
import com.evsavio.android.util.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * A Unity plugin that passes calls from Unity to the EvsaVio SDK.
 */
public class Plugin {
    private static final String LOG_TAG = "EvsaVioPlugin";
    private static Plugin INSTANCE;
    private static volatile boolean INITIALIZED;
    
    private Handler handler;
    private Field currentActivityField;
    private Method unitySendMessageMethod;
    
    private static final String getQualifiedName(String fileName) {
    	return Plugin.class.getName() + '.' + fileName;
    }
    
    /**
     * create an instance of the plugin
     */
    private Plugin() throws ClassNotFoundException, NoSuchFieldException, NoSuchMethodException, SecurityException {
        // Unity classes are looked up by reflection, so they are needed only at runtime. If any is
        // missing, the constructor throws and getInstance logs the error.
        Class<?> unityPlayer =  Class.forName("com.unity3d.player.UnityPlayer");
        this.currentActivityField = unityPlayer.getField("currentActivity");
        this.unitySendMessageMethod = unityPlayer.getMethod("UnitySendMessage", String.class, String.class, String.class);
        // Bound to the main looper, so posted tasks run on the UI thread whatever thread calls in.
        this.handler = new Handler(Looper.getMainLooper());
    }
    
    /**
     * get the current android Activity
     * 
     * @return the Activity in use by Unity
     */
    private Activity getActivity() {
        try {
            // currentActivity is a static field, so no receiver object is passed.
            return (Activity) currentActivityField.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e); // rethrow non-recoverable exception
        }
    }
    
    /**
     *  used by the Unity code to make sure a single instance of
     *  the plug-in is initialized and used. the Unity code should
     *  route all calls through this object instead of relying on
     *  static members
     *  
     * @return the fully initialized plug-in instance
     */
    public static Plugin getInstance() {
        if (!INITIALIZED) {
            synchronized (Plugin.class) {
                if (!INITIALIZED) {
                    try {
                        Plugin.INSTANCE = new Plugin();
                    } catch (Exception e) {
                        // swallow exception and log
                        Log.e(LOG_TAG, "Error initializing plugin", e);
                    } finally {
                        // The flag is set even when construction fails, so a failed setup is never
                        // retried and every later call returns null. INSTANCE is written before
                        // this volatile write, so a thread that sees the flag set also sees the
                        // instance.
                        INITIALIZED = true;
                    }
                }
            }
        }
        
        return Plugin.INSTANCE;
    }
    
    /**
     * initialize the EvsaVio SDK
     */
    private void initializeSDK(String appId, boolean testMode) {
        EvsaVio.initialize(getActivity(), appId, testMode);
    }
    
    /**
     * sends a message to a specific method on a specific C# object using 
     * an empty payload
     */
    private void sendUnityMessage(String object, String method) {
        sendUnityMessage(object, method, "");
    }
    
    /**
     * sends a message to a specific method on a specific C# object using 
     * the supplied message as the payload
     */
    private void sendUnityMessage(String object, String method, String message) {
        try {
            this.unitySendMessageMethod.invoke(null, object, method, message);
        } catch (Exception e) {
            throw new RuntimeException(e); // rethrow non recoverable error
        }
    }
    
    /**
     * Acknowledge the given product transaction IDs
     */
    public void acknowledgeProductTransactions(String[] productTxnIds) {    
        // A null array throws here, since Arrays.asList needs an array.
        EvsaVio.acknowledgeProductTransactions(Arrays.asList(productTxnIds));
    }
    
    /**
     * displays the pending notification, if there is one
     * 
     * @param background optional background path
     */
    public void displayNotification(String background) {
        Intent intent = EvsaVio.getPendingNotificationIntent();
        if (intent == null) return;
        
        // An empty path counts as no background, so the extra is left unset.
        if (background != null && !background.equals("")) {
            intent.putExtra("bgPath", background);
        }
        
        getActivity().startActivity(intent);
    }
    
    /**
     * Track an in-app event
     */
    public void onAppEventTriggered(String eventName) {    
        EvsaVio.onAppEventTriggered(eventName);
    }
    
    /**
     * grant a specific reward by product ID
     */
    public void grantReward(String productId, int amount) {   
        EvsaVio.grantReward(productId, amount);
    }
    
    /**
     * initialize the EvsaVio SDK
     * 
     * @param appId the EvsaVio app ID
     * @param testMode whether to run the SDK in test mode
     */
    public void initialize(final String appId, final boolean testMode) {     
        // On the main thread the SDK is set up directly. Posting to the main looper and then
        // waiting here would never finish, because the looper could not run the task while this
        // thread blocks.
        if (ThreadUtils.isMainThread()) {
            initializeSDK(appId, testMode);
        } else if (EvsaVio.isInitialized()) { // no need to block, will be initialized
            // post task to initialize at some undetermined time in the future
            handler.post(new Runnable() {

                @Override
                public void run() {
                    initializeSDK(appId, testMode);
                }
                
            });
        } else { // need to block thread at first initialization
            final CountDownLatch sdkInitialized = new CountDownLatch(1);
            
            // post task to initialize
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Counting down in finally releases the waiting thread even if the SDK setup
                    // throws.
                    try {
                        initializeSDK(appId, testMode);
                    } finally {
                        sdkInitialized.countDown();
                    }
                }
            });
            
            // If the thread is interrupted, the method returns without waiting, and the SDK may
            // not be set up yet.
            try {
                // block thread until initialized
                sdkInitialized.await();
            } catch (InterruptedException e) {
                // swallow exception
                Log.w(LOG_TAG, "Thread interrupted while awaiting SDK initialization", e);
            }
        }
    }
    
    /**
     * display the shop
     * @param background optional background path
     */
    public void openShop(String background) {
        Intent shopIntent = EvsaVio.getShopIntent();
        
        if (background != null && !background.equals("")) {
            shopIntent.putExtra("bgPath", background);
        }
        
        getActivity().startActivity(shopIntent);
    }
    
    /**
     * retrieve a simple yes/no boolean to determine whether a specific
     * in-app product has been purchased
     * 
     * @return whether the product has been purchased
     */
    public boolean hasPurchasedProduct(String productId) {    
        return EvsaVio.hasPurchasedProduct(productId);
    }
    
    /**
     * retrieve the quantity of purchases made by the EvsaVio player
     * @return the count of purchases made by the EvsaVio player
     */
    public int getQuantityPurchasedForProduct(String productId) {    
        return EvsaVio.getQuantityPurchasedForProduct(productId);
    }

    /**
     * saves a file to internal storage
     * 
     * @return the saved file's fully qualified path
     */
    public String saveFile(String fileName, byte[] bytes) {
    	// A null or empty name writes nothing and returns null.
    	if (fileName == null || fileName.length() == 0) return null;
    	
    	// The class name is prefixed, so "bg.png" is stored as
    	// "com.evsavio.android.unity.Plugin.bg.png".
    	String qualifiedName = getQualifiedName(fileName);
    	Context context = getActivity();
    	
    	try {
	    	// MODE_PRIVATE replaces any existing file with the same name.
	    	OutputStream stream = context.openFileOutput(qualifiedName, Context.MODE_PRIVATE);
	    	
	    	try {
	    		stream.write(bytes);
	    	} finally {
	    		// The stream is closed even if the write fails. An IOException from opening,
	    		// writing or closing is logged, and null is returned.
	    		stream.close();
	    	}
	    	
	    	File file = context.getFileStreamPath(qualifiedName);
	        return file == null ? null : file.getAbsolutePath();
    	} catch (IOException e) {
    		Log.w(LOG_TAG, "Error saving file with name [" + fileName + "]", e);
    		return null;
    	}
    }
}
