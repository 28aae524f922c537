package com.dralatec.highway;

import android.annotation.TargetApi;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.events.AppToBackgroundEvent;
import com.dralatec.events.AppToForegroundEvent;
import com.dralatec.highway.components.CoreHighwayComponent;
import com.dralatec.highway.components.LevelUpHighwayComponent;
import com.dralatec.highway.components.ProfileHighwayComponent;
import com.dralatec.highway.components.StoreHighwayComponent;
import com.dralatec.highway.events.HighwayNetworkConnectedEvent;
import com.dralatec.highway.events.HighwayNetworkDisconnectedEvent;
import com.dralatec.highway.events.HighwayUidChangedEvent;
import com.dralatec.highway.net.NetUtils;
import com.dralatec.highway.net.NetworkStateReceiver;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * This is the main class of the DRALATEC Highway server service.
 * You can Initialize, Start and send all needed data to your server using this class.
 */
public class DralatecHighway {

    /** Constants **/
    public static final int ServiceVersion = 3;

    private static final String TAG = "DRALATEC DralatecHighway";
    private static final String HIGHWAY_DB_KEY_PREFIX = "dralatec.highway";
    private static final String DB_KEY_DRALATEC_UID = "dralatec.highway.uid";

    private static final String EVENT_HIGHWAY_INITIALIZED = "hw_init";

    /** URLs **/
    private static final String URL_REL_CONNECT              = "connect";
    private static final String URL_REL_META                 = "metaAndState";
    private static final String URL_REL_FASTLANE             = "fastlane";
    private static final String URL_REL_ALIVE_TOUCH          = "aliveTouch";
    private static final String URL_REL_START_DURATION       = "startDuration";
    private static final String URL_REL_STOP_DURATION        = "stopDuration";

    private static final int RECONNECT_TIME_SECS = 2;

    private static DralatecHighway sInstance = null;

    private ScheduledFuture<?> imAliveNaggerTimer;
    private ScheduledExecutorService mImAliveNaggerExecutor;

    private Timer mReconnectTimer = null;

    /** Class Members **/
    
    private CacheStorage mEventsCache = null;
    private boolean mAllComponentsApproveEvents = false;

    private boolean mHwServerConnected = false;
    private String mDralatecUID = null;
    private HighwayUidType mDralatecUIDType = null;
    private boolean mSocialConnect = false;
    
    private boolean mHasNaggerStarted = false;
    private boolean mSomeoneIsProcessingCache = false;
    private boolean mSomeoneIsTryingToConnect = false;
    
    private boolean mHighwayStarted = false;

    private ReentrantLock mNaggerLock = new ReentrantLock();

    private boolean mSentStartDuration = false;

    // Highway components (optional)
    private Set<HighwayComponent> highwayComponents = new HashSet<HighwayComponent>();

    /**
     * Task that handles sending of events to the server
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private class AsyncEventSender extends AsyncTask<Object, Object, Object> {
        
       @Override
       protected String doInBackground(Object... params) {
           sendEvent((JSONObject)params[0], (Boolean)params[1]);
           return null;
       }
       
       private void sendEvent(JSONObject jsonObject, boolean processedFromCache) {
           try {
               
               HttpResponse response = NetUtils.post(jsonObject.getJSONObject("postData"), HighwayConfig.getInstance()
                       .getFullHighwayUrl(URL_REL_FASTLANE));
               
               if (response == null) {
                   throw new IOException("No response to the event");
               } else if (response.getStatusLine().getStatusCode() >= 200
                       && response.getStatusLine().getStatusCode() <= 299) {
                  DralatecUtils.LogDebug(TAG, "Got a success response for sendEvent!");
                  
                  // Only a successful send removes the event from the cache. The flag is released
                  // before processCache() so the next cached event is sent, which chains the whole
                  // cache one event at a time.
                  if (processedFromCache) {
                      mEventsCache.removeFromCache(jsonObject);
                      mSomeoneIsProcessingCache = false;
                      processCache();
                  }
               } else {
                   DralatecUtils.LogDebug(TAG, "Something went wrong with sendEvent." +
                           " Got response: " + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
                   handleServerError(response);
                   // When a cached event fails, it stays in the cache and draining stops. A new
                   // event that fails is cached without triggering processing, which prevents an
                   // immediate retry loop against a failing server.
                   if (processedFromCache) {
                       mSomeoneIsProcessingCache = false;
                   } else {
                       DralatecHighway.this.putToCache(jsonObject, false);
                   }
               }
               
           } catch (Exception e) {
               // This mirrors the non-2xx branch for exceptions such as network failures or no
               // response.
               if (processedFromCache) {
                   mSomeoneIsProcessingCache = false;
               } else {
                   putToCache(jsonObject, false);
               }
               DralatecUtils.LogError(TAG, "Unable to send Highway event: " + e.toString());
           }
       }
    }

    /**
     * An interface for sending meta data response handler -- if you send meta data using DralatecHighway you should
     * provide a handler to inform you if the operation was successful or if an error occurred.
     */
    public interface ISendMetaResponseHandler {

        /**
         * Called when the operation completed successfully
         */
        void success();

        /**
         * Called when an error occurred during the operation
         */
        void error();
    }

    /**
     * Returns the instance of DralatecHighway.
     * This is the only way to use DralatecHighway.
     *
     * @return the instance of DralatecHighway.
     */
    public static DralatecHighway getInstance() {
        synchronized (DralatecHighway.class) {
            if (sInstance == null) {
                sInstance = new DralatecHighway();
            }
        }

        return sInstance;
    }

    private DralatecHighway() {

        // The UID is loaded from storage so it survives restarts and is passed to the first
        // connect.
        mEventsCache = new CacheStorage("HWEvents", "event.");
        loadUID();
    }

    /**
     * Initializes Highway.
     * This method should be called once before any other operation on DralatecHighway
     */
    public void initialize(String secret, String gameKey) {
    	DralatecUtils.LogDebug(TAG, "DralatecHighway initializing...");
    	
    	// Force-load the AsyncTask class on the calling thread
    	try {
            // Loading AsyncTask here makes its static initialisation run on the calling thread,
            // normally the main thread, before any background thread first uses it.
            Class.forName("android.os.AsyncTask");
        } catch ( Throwable ignore ) {
            
        }
        
        HighwayConfig.getInstance().initialize(secret, gameKey);
        setupHighwayComponents();
        setUpBroadcastReceiver();
        
        // The init event is built and sent on a new thread. Before start() connects, it goes into
        // the cache.
        sendEvent(EVENT_HIGHWAY_INITIALIZED, new JSONObject());
    }
    
    /**
     * Starts Highway.
     * This method should be called in order to start Highway & start sending events.
     *
     * @note Make sure all needed components were set before `start` is called!
     *       (Raw data, levels-data, etc)
     */
    public void start() {

        synchronized(this) {
            if (mHighwayStarted) {
                DralatecUtils.LogError(TAG, "Highway already started. Can't start it twice.");
                return;
            }

            if (!HighwayConfig.getInstance().isInitialized()) {
                DralatecUtils.LogError(TAG, "The service has not been configured. Did you call initialize... ?");
                return;
            }

            // The started flag is set before components start, the bus is registered and connect()
            // runs, so a second start() is rejected.
            mHighwayStarted = true;

            DralatecUtils.LogDebug(TAG, "DralatecHighway starting for url: " + HighwayConfig.getInstance().getHighwayUrl());

            for(HighwayComponent component : getHighwayComponents()) {
                component.onStart();
            }

            // The bus is registered before connect() so network and foreground events are received
            // from now on.
            BusProvider.getInstance().register(this);

            connect();
        }
    }

    /**
     * Sends an event to the Highway server.
     *
     * @param eventName the event name.
     * @param eventExtra the extra info on the event.
     */
    public void sendEvent(String eventName, JSONObject eventExtra) {
		sendEvent(eventName, eventExtra, false);
	}

	/**
	 * Sends an event to the Highway server.
	 *
	 * @param eventName the event name.
	 * @param eventExtra the extra info on the event.
	 * @param fromCache whether the event is sent from the cache
	 */
	public void sendEvent(final String eventName, final JSONObject eventExtra, final boolean fromCache) {
        DralatecUtils.LogDebug(TAG, "Trying to send event: " + eventName + " with extra info: " + String.valueOf(eventExtra));

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                DralatecUtils.LogDebug(TAG, "Trying to send event with name: " + eventName);

                JSONObject eventDict = buildEventJSON(eventName, eventExtra);
                if (eventDict == null) {
                    DralatecUtils.LogError(TAG, "(sendEvent) Couldn't build event dictionary. Stopping send!");
                    return;
                }

                sendGeneratedEvent(eventDict, fromCache);
            }
        });
        thread.start();
	}
	
	private void sendGeneratedEvent(JSONObject jsonEvent, boolean isFromCache) {
	    
        try {
            JSONObject post = jsonEvent.getJSONObject("postData");
            String eventName = post.getString("name");
            

            // Only cached events or events arriving while the cache is empty may go straight out.
            // A new event sent while older ones are still queued is cached instead, so the server
            // receives events in the order they were queued. The UID check matters because
            // connect() clears the UID until the server answers.
            if ((isFromCache || mEventsCache.isEmpty()) && mHwServerConnected && componentsApproveEvents() && !TextUtils.isEmpty(mDralatecUID)) {
                // We're processing the cache and trying to send one of the events in it
                // OR
                // The cache is already empty and we're able to send the event
                
                // try to send the event asynchronously
                HighwayUtils.asyncTaskExecute(new AsyncEventSender(), jsonEvent, isFromCache);
              
                // Reconnect after a login that is not made with a social UID, and after a logout
                if (eventName.equals("pr_login_finished") && this.mDralatecUIDType != HighwayUidType.SOCIAL
                        || eventName.equals("pr_logout_finished")) {
                    
                    DralatecUtils.LogDebug(TAG, eventName + " connect");
                    
                    if (eventName.equals("pr_login_finished")){
                        this.mSocialConnect = true;
                    }
                    
                    connect();
                }
                
            } else if (!isFromCache) {
                // A logout that cannot be sent now still clears the stored UID. A later connect
                // therefore starts without the logged-out identity.
                if(eventName.equals("pr_logout_finished")) {
                    saveUID(null);
                }
                // We're not processing the cache & we're not able to send to the Highway server.
                putToCache(jsonEvent, true);
            } else {
                // This path is a cached event that cannot be sent now. The flag must be released
                // here, or processCache() would refuse to run again until the process restarts.
                mSomeoneIsProcessingCache = false;
            }
            
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't parse event when trying to send it. error: " + e.getLocalizedMessage());
            return;
        }

	}
	
    private void setupHighwayComponents() {

        DralatecUtils.LogDebug(TAG, "Adding valid Highway components");
        addComponent(new CoreHighwayComponent());

        // add highway components to the HW server only if they were installed
        if (HighwayUtils.isStoreComponentAvailable()){
            addComponent(new StoreHighwayComponent());
        }

        if (HighwayUtils.isProfileComponentAvailable()) {
            addComponent(new ProfileHighwayComponent());
        }

        if (HighwayUtils.isLevelUpComponentAvailable()) {
            addComponent(new LevelUpHighwayComponent());
        }
    }
    
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private synchronized void connect() {
        // "mSomeoneIsTryingToConnect" protects "connect()" from being triggered from multiple sources
        if (mSomeoneIsTryingToConnect) {
            DralatecUtils.LogDebug(TAG, "Couldn't get lock to connect (Someone else is doing it already)");
            return;
        }
        
        mSomeoneIsTryingToConnect = true;
        
        // The UID is cleared in memory before the request and the stored one is handed to the
        // task; it stays stored, so a failed connect loses nothing. Until connect succeeds,
        // sendGeneratedEvent and processCache see an empty UID and cache events instead of sending
        // them.
        mHwServerConnected = false;
        String oldDralatecUID = KeyValueStorage.getValue(DB_KEY_DRALATEC_UID);
        mDralatecUID = null;

        HighwayUtils.asyncTaskExecute(getConnectAsyncTask(oldDralatecUID), "");
        
    }

    /**
     * An AsyncTask that handles the "connect" call
     *
     * @param oldDralatecUID The UID that should be used for the "connect" call
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private AsyncTask<Object, Object, Object> getConnectAsyncTask(final String oldDralatecUID) {
        return new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                connectToServer();
                return null;
            }

            private void connectToServer() {
                DralatecUtils.LogDebug(TAG, "Trying to connect");

                JSONObject hwData ;
                try {
                    hwData = HighwayUtils.generateDefaultHighwayJSON(oldDralatecUID);
                    if (hwData == null) {
                        DralatecUtils.LogError(TAG, "Couldn't connect because couldn't generate postData. It came back null.");
                        mSomeoneIsTryingToConnect = false;
                        mSocialConnect = false;
                        return ;
                    }

                    JSONObject extraInfo = new JSONObject();

                    // add IDFA if available
                    String idfa = HighwayUtils.getIdfa();
                    if (idfa != null) {
                        extraInfo.put("idfa", idfa);
                    }

                    // add referrer
                    String referrer = HighwayUtils.getReferrer();
                    if (!TextUtils.isEmpty(referrer)) {
                        extraInfo.put("referrer", referrer);
                    }

                    // add additional info from all components
                    for (HighwayComponent component : getHighwayComponents()) {
                        component.addExtraInfoToHWJSON(extraInfo);
                    }

                    hwData.put("extraInfo", extraInfo);

                } catch (JSONException e) {
                    DralatecUtils.LogError(TAG, "Couldn't connect because couldn't generate postData. error: " + e.getLocalizedMessage());
                    mSomeoneIsTryingToConnect = false;
                    mSocialConnect = false;
                    return;
                }

                DralatecUtils.LogDebug(TAG, "Connecting to: " + HighwayConfig.getInstance().getFullHighwayUrl(URL_REL_CONNECT));
                try {
                    HttpResponse response = NetUtils.post(hwData, HighwayConfig.getInstance().getFullHighwayUrl(URL_REL_CONNECT));

                    if (response == null) {
                        throw new IOException("No response to connect");
                    } else if (response.getStatusLine().getStatusCode() >= 200 && response.getStatusLine().getStatusCode() <= 299) {
                        DralatecUtils.LogDebug(TAG, "Got a success response to connect");

                        String responseString = EntityUtils.toString(response.getEntity());
                        JSONObject responseJSON = new JSONObject(responseString);
                        DralatecHighway.this.saveUID(responseJSON.getString("uid"));
                        DralatecUtils.LogDebug(TAG, "uid is now: " + DralatecHighway.this.mDralatecUID);

                        boolean isDeviceOnly = responseJSON.optBoolean("deviceOnly");

                        // Check if device-only UID and set
                        DralatecHighway.this.mDralatecUIDType = isDeviceOnly ? HighwayUidType.DEVICE_ONLY : HighwayUidType.SOCIAL;

                        // inform of uid change
                        BusProvider.getInstance().post(new HighwayUidChangedEvent());

                        // The server's "needed" list is handed to components before the connected
                        // flag is set. This lets each component mark which meta data to send in
                        // trySendServerNeededMetaData below.
                        DralatecHighway.this.processServerNeededData(responseJSON.getJSONArray("needed"));

                        DralatecHighway.this.mHwServerConnected = true;

                        DralatecHighway.this.mEventsCache.enable();

                        // If any component sent meta data, cache processing is left to the
                        // meta-data success handler, which calls processCache(). Otherwise the
                        // cache is drained now.
                        if (!trySendServerNeededMetaData()) {
                            processCache();
                        }

                        // Posts the start-duration; once it is recorded, a later sendStopDuration
                        // posts a stop.
                        sendStartDuration();

                        // Kick-Off the "I'm Alive" Nagger
                        startImAliveNagger();
                        // A successful connect cancels any pending retry scheduled by
                        // handleServerError.
                        tryClearReconnectTimer();

                    } else {
                        DralatecUtils.LogDebug(TAG, "Something went wrong with connection got response: " +
                                response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
                        DralatecHighway.this.handleServerError(response);
                    }
                } catch (Exception e) {
                    // No response, an unreachable server or a failed parse of the response, such
                    // as a missing "uid" or "needed", lands here. mHwServerConnected stays false
                    // and a reconnect is scheduled.
                    DralatecUtils.LogError(TAG, e.toString());
                    DralatecHighway.this.handleServerError(null);
                } finally {
                    mSomeoneIsTryingToConnect = false;
                    mSocialConnect = false;
                }
            }
        };
    }


    /**
     * sets up a broadcast receiver for network state monitoring
     */
    private void setUpBroadcastReceiver() {
        DralatecUtils.LogDebug(TAG, "Setting up broadcast receiver.");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

        DralatecApp.getAppContext().registerReceiver(new NetworkStateReceiver(), intentFilter);
    }

    /**
     * Sends the given meta data to the Highway server.
     *
     * @param jsonData the meta-data in json format
     * @param handler the handler for response of this request
     *
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public void sendMetaData(final JSONObject jsonData, final ISendMetaResponseHandler handler) {
        // Meta data is dropped, not queued, when disconnected, and the handler is not called in
        // that case.
        if (!mHwServerConnected) {
            DralatecUtils.LogDebug(TAG, "Not sending metadata b/c HW is not connected!");
            return;
        }

        HighwayUtils.asyncTaskExecute(new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                sendMetaDataToServer((JSONObject) params[0], (ISendMetaResponseHandler) params[1]);
                return null;
            }

            private void sendMetaDataToServer(JSONObject jsonData, ISendMetaResponseHandler handler) {
                DralatecUtils.LogDebug(TAG, "Trying to send meta-data");

                JSONObject hwData;
                try {
                    hwData = HighwayUtils.generateDefaultHighwayJSON();
                    if (hwData == null) {
                        DralatecUtils.LogError(TAG, "Couldn't send meta data because couldn't generate postData.");
                        return;
                    }

                    for (Iterator<String> iter = jsonData.keys(); iter.hasNext();) {
                        String keyStr = iter.next();
                        Object obj = jsonData.get(keyStr);

                        hwData.put(keyStr, obj);
                    }
                } catch (JSONException e) {
                    DralatecUtils.LogError(TAG, "Couldn't generate HW JSON for sending meta-data. error: " + e.getLocalizedMessage());
                    return;
                }

                try {
                    HttpResponse response = NetUtils.post(hwData, HighwayConfig.getInstance().getFullHighwayUrl(URL_REL_META));

                    if (response == null) {
                        throw new IOException("No response to meta data");
                    } else if (response.getStatusLine().getStatusCode() >= 200 && response.getStatusLine().getStatusCode() <= 299) {
                        DralatecUtils.LogDebug(TAG, "Got a success response to sending meta data");
                        // The handler must not be null. It is called on the AsyncTask's background
                        // thread.
                        handler.success();

                        // trying to process cache
                        processCache();
                    } else {
                        DralatecUtils.LogDebug(TAG, "Something went wrong with sending meta data got response: " +
                                response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
                        DralatecHighway.this.handleServerError(response);
                        handler.error();
                    }
                } catch (Exception e) {
                    DralatecUtils.LogError(TAG, e.toString());
                    handler.error();
                }
            }
        }, jsonData, handler);
    }

    /**
     * Inform the service of device's connectivity changes.
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    @Subscribe
    public void onHighwayStatusNetworkConnectedEvent(HighwayNetworkConnectedEvent event) {


        // break out if we're currently in the background
        if (DralatecApp.ForegroundService.isBackground()) {
            return;
        }

        HighwayUtils.asyncTaskExecute(new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                // If the client is already connected, pending meta data is sent first. The cache
                // is drained only when there is no meta data to send.
                if (!mHwServerConnected) {
                    connect();
                } else if (!trySendServerNeededMetaData()) {
                    processCache();
                }

                return null;
            }
        }, "");

    }

    @Subscribe
    public void onHighwayStatusNetworkDisconnectedEvent(HighwayNetworkDisconnectedEvent event) {
        mHwServerConnected = false;
        // Marking the client disconnected makes sendGeneratedEvent cache new events until the next
        // connect succeeds.
        stopImAliveNagger();
    }

    private void handleServerError(HttpResponse response) {
        // A retry is scheduled only while disconnected, so errors from event or meta sends on a
        // live connection do not trigger reconnects.
        if (!mHwServerConnected) {
            scheduleReconnect();
        }
        
        if (response == null) {
            // NOOP
        } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
            shutdown();
        }
    }

    private void shutdown() {
        synchronized(this) {
            if (!mHighwayStarted) {
                return;
            }
            mHighwayStarted = false;

            mEventsCache.disable();

            tryClearReconnectTimer();

            for(HighwayComponent component : getHighwayComponents()) {
                component.shutdown();
            }

            BusProvider.getInstance().unregister(this);

            DralatecUtils.LogDebug(TAG, "Highway client was shutdown");
        }
    }

    private void scheduleReconnect() {
        // Without network no timer is set. The network-connected event triggers connect() again
        // instead.
        if (NetworkStateReceiver.isNetworkAvailable()) {
            tryClearReconnectTimer();


            // A new Timer thread is created for each retry, 2 s later (RECONNECT_TIME_SECS * 1000
            // = 2000 ms). The previous timer is cancelled first so only one retry is pending.
            mReconnectTimer = new Timer();
            mReconnectTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    connect();    
                }
            }, RECONNECT_TIME_SECS * 1000);
        }
    }

    private void tryClearReconnectTimer() {
        if (mReconnectTimer != null) {
            mReconnectTimer.cancel();
            mReconnectTimer = null;
        }
    }

    private void processServerNeededData(JSONArray neededData) {
        if (neededData == null) {
            return;
        }

        List<String> neededComponents = new ArrayList<String>();
        for (int i=0; i<neededData.length(); i++) {
            try {
                String element = neededData.getString(i);

                neededComponents.add(element);

            } catch (JSONException e) {
                DralatecUtils.LogError(TAG, "Couldn't get needed element from neededData. index: " + i);
            }
        }

        for(HighwayComponent component : getHighwayComponents()) {
            component.checkNeeded(neededComponents);
        }
        // New needs may block events again, so the components are asked anew.
        mAllComponentsApproveEvents = false;
    }

    /**
     * Consults all HW components to send their "neededMeta" data.
     */
    private boolean trySendServerNeededMetaData() {
        boolean didSendAny = false;

        for(HighwayComponent component : getHighwayComponents()) {
            if (component.trySendNeededMeta()) {
                didSendAny = true;
            }
        }

        return didSendAny;
    }
    
    private JSONObject buildEventJSON(String eventName, JSONObject eventExtra) {
    	JSONObject eventJsonData;

        try {

            if (eventExtra == null) {

                // just in case the caller accidently sent "null" XD
                eventExtra = new JSONObject();

                DralatecUtils.LogDebug(TAG, "No extra info for event: " + eventName);
            }


            JSONObject hwEvent = HighwayUtils.generateDefaultHighwayJSON();
            if (hwEvent == null) {
                DralatecUtils.LogError(TAG, "Couldn't build event postData.");

                return null;
            }

            hwEvent.put("name", eventName);
            hwEvent.put("extra", eventExtra);

            // The event is wrapped by the cache so the same object can be cached and later removed
            // by identity. Its payload sits under "postData".
            eventJsonData = this.mEventsCache.createCachedObject(hwEvent);

        } catch (JSONException e) {

            DralatecUtils.LogError(TAG, "Couldn't build event postData. error: " + e.getLocalizedMessage());

            return null;
        }
    	
    	return eventJsonData;
    }

    /**
     * Stores an event in the cache unless the cache is disabled.
     * @param jsonData the event to store
     * @param processCache whether to process the cache afterwards
     */
    private void putToCache(JSONObject jsonData, boolean processCache) {
        // A disabled cache, which is the state after shutdown or before the first successful
        // connect enables it, silently drops events that could not be sent.
        if (mEventsCache.isDisabled()) {
            return;
        }

        mEventsCache.putToCache(jsonData);

        if (processCache) {
            processCache();
        }
    }

    private boolean componentsApproveEvents() {
        // Until no component vetoes, every call polls all components again. After that the cached
        // true short-circuits and components are not asked again until the next connect's needs.
        if (mAllComponentsApproveEvents) {
            return true;
        }

        mAllComponentsApproveEvents = true;
        for (HighwayComponent component : getHighwayComponents()) {
            if (component.shouldPreventEvents()) {
                mAllComponentsApproveEvents = false;
                break;
            }
        }

        return mAllComponentsApproveEvents;
    }

    /**
     * Process cache
     */
    private synchronized void processCache() {

        // Only one cached event is in flight at a time. The flag is cleared by the sender when
        // that event finishes, by sendGeneratedEvent's refusal path, or below when nothing can be
        // sent.
        if (mSomeoneIsProcessingCache) {
            DralatecUtils.LogDebug(TAG, "Couldn't get lock to process cache. Someone else is doing it already.");
            return;
        }

        mSomeoneIsProcessingCache = true;
        if (!this.mHwServerConnected
                || !componentsApproveEvents()
                || TextUtils.isEmpty(this.mDralatecUID)) {
            mSomeoneIsProcessingCache = false;
            return;
        }

        JSONObject cachedObject = mEventsCache.getNextCachedObject();
        if (cachedObject != null) {
            DralatecUtils.LogDebug(TAG, "Processing cached event: " + cachedObject);

            // Cached events are updated with changeOldDataOnEvent before re-sending, since they
            // were built at an earlier time.
            HighwayUtils.changeOldDataOnEvent(cachedObject);
            sendGeneratedEvent(cachedObject, true);

        } else {
            mSomeoneIsProcessingCache = false;
        }
    }

    private void saveUID(String uid){
        mDralatecUID = uid;
        // A null or empty UID removes the stored key rather than storing an empty value. loadUID
        // then treats a missing or empty value as null.
        if (TextUtils.isEmpty(uid)) {
            KeyValueStorage.deleteKeyValue(DB_KEY_DRALATEC_UID);
        } else {
            KeyValueStorage.setValue(DB_KEY_DRALATEC_UID, uid);
        }
    }

    private void loadUID() {
        String uid = KeyValueStorage.getValue(DB_KEY_DRALATEC_UID);
        if (TextUtils.isEmpty(uid)){
            mDralatecUID = null;
        } else {
            mDralatecUID = uid;
        }
    }

    public Collection<HighwayComponent> getHighwayComponents() {
        // This is a read-only view. Components are added only through addComponent during
        // initialize().
        return Collections.unmodifiableCollection(this.highwayComponents);
    }

    private void addComponent(HighwayComponent highwayComponent) {
        this.highwayComponents.add(highwayComponent);
    }

    public synchronized String getDralatecUID() {
        return this.mDralatecUID;
    }

    public synchronized HighwayUidType getUIDType() {
        return this.mDralatecUIDType;
    }

    public synchronized boolean isSocialConnect() {
        return this.mSocialConnect;
    }

    /**
     * Kick off the "I'm alive" Nagger!
     */
    public void startImAliveNagger() {
        // The lock only guards the started flag, so start and stop calls from different threads
        // cannot both pass the check.
        mNaggerLock.lock();
        if (mHasNaggerStarted) {
            mNaggerLock.unlock();
            return;
        }

        mHasNaggerStarted = true;
        mNaggerLock.unlock();


        // Each start creates a new executor, which stopImAliveNagger shuts down with its task.
        mImAliveNaggerExecutor = Executors.newScheduledThreadPool(5);
        imAliveNaggerTimer = mImAliveNaggerExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    // Every 5 s, starting immediately, an alive-touch is posted while in the
                    // foreground. Once the app is in the background, the nagger stops itself and
                    // posts a stop-duration.
                    if (DralatecApp.ForegroundService.isForeground()) {
                        // Posts are skipped while connect() has the UID cleared.
                        if(DralatecHighway.this.mDralatecUID == null){
                            return;
                        }
                        JSONObject hwData = new JSONObject();
                        hwData.put("uid", DralatecHighway.this.mDralatecUID);
                        hwData.put("deviceId", HighwayUtils.getDeviceId());

                        NetUtils.post(hwData, HighwayConfig.getInstance().getFullHighwayUrl(URL_REL_ALIVE_TOUCH));
                    } else {
                        stopImAliveNagger();
                        sendStopDuration();
                    }
                } catch (JSONException e) {

                    DralatecUtils.LogError(TAG, "Couldn't connect because couldn't generate postData.");

                } catch (Exception e) {
                    DralatecUtils.LogError(TAG, e.toString());
                }
            }
        }, 0, 5, TimeUnit.SECONDS);
    }

    public void stopImAliveNagger() {
        mNaggerLock.lock();

        if (!mHasNaggerStarted) {
            mNaggerLock.unlock();
            return;
        }

        mHasNaggerStarted = false;
        mNaggerLock.unlock();

        // cancel(false) and shutdown() let a run already in progress finish.
        imAliveNaggerTimer.cancel(false);
        mImAliveNaggerExecutor.shutdown();
    }

    @Subscribe
    public void onAppToForegroundEvent(AppToForegroundEvent appToForegroundEvent) {
        connect();
    }

    /**
     * Send a statistical "Start" event to the Dralatec server!
     */
    private synchronized void sendStartDuration() {
        // Called on each successful connect; posts only once until a stop is recorded.
        if (mHwServerConnected && !mSentStartDuration) {

            DralatecUtils.LogDebug(TAG, "Sending start-duration");
            final String oldDralatecUID = mDralatecUID;

            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        HttpResponse res = NetUtils.post(HighwayUtils.generateDefaultHighwayJSON(oldDralatecUID),
                                HighwayConfig.getInstance().getFullHighwayUrl(URL_REL_START_DURATION));
                        // A null response from NetUtils.post throws a NullPointerException here,
                        // which the generic catch logs.
                        if (res.getStatusLine().getStatusCode() >= 200 && res.getStatusLine().getStatusCode() <= 299) {
                            mSentStartDuration = true;
                        }
                    } catch (JSONException e) {
                        DralatecUtils.LogError(TAG, "Couldn't sendStartDuration because couldn't generate postData.");
                    } catch (Exception e) {
                        DralatecUtils.LogError(TAG, "Couldn't sendStartDuration because: " + e.getLocalizedMessage());
                    }
                }
            }).start();
        }
    }

    @Subscribe
    public void onAppToBackgroundEvent(AppToBackgroundEvent appToBackgroundEvent) {
        sendStopDuration();
        stopImAliveNagger();
    }

    /**
     * Send a statistical "Stop" event to the Dralatec server!
     */
    private synchronized void sendStopDuration() {

        // A stop is posted only after a start was recorded, and success resets the flag so stops
        // are not repeated.
        if (!mSentStartDuration) {
            return;
        }

        DralatecUtils.LogDebug(TAG, "Sending stop-duration");

        final String oldDralatecUID = mDralatecUID;

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    HttpResponse res = NetUtils.post(HighwayUtils.generateDefaultHighwayJSON(oldDralatecUID),
                            HighwayConfig.getInstance().getFullHighwayUrl(URL_REL_STOP_DURATION));

                    if (res.getStatusLine().getStatusCode() >= 200 && res.getStatusLine().getStatusCode() <= 299) {
                        mSentStartDuration = false;
                    }

                } catch (JSONException e) {

                    DralatecUtils.LogError(TAG, "Couldn't sendStopDuration because couldn't generate postData" +
                            " because: " + e.getLocalizedMessage());

                } catch (Exception e) {
                    DralatecUtils.LogError(TAG, "Couldn't sendStopDuration because: " + e.getLocalizedMessage());
                }
            }
        }).start();
    }
}
