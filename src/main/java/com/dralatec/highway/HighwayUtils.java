/*
 * Static helpers for the highway service: they detect optional modules by class lookup, build the
 * default JSON fields sent with requests, post custom requests on a background task, rewrite
 * identity fields of cached events and convert two-level JSON objects to nested maps and back.
 * Device id, platform name, country code and referrer are computed lazily and kept in static
 * fields. generateDefaultHighwayJSON reads HighwayConfig and DralatecHighway, so those must be set
 * up before it or the custom request methods run, or it returns null.
 */
package com.dralatec.highway;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.dralatec.DralatecApp;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.highway.net.NetUtils;
import com.dralatec.highway.net.NetworkStateReceiver;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HighwayUtils {
    private static final String TAG = "DRALATEC HighwayUtils";

    /**
     * Lazily filled caches reused for the rest of the process; sCountryCode stays null after a
     * failed lookup and sReferrer stays empty, so the next call tries again.
     */
    private static String sReferrer;
    private static String sDeviceId;
    private static String sPlatform;
    private static String sCountryCode;


    /**
     * Determine whether store module is available.
     *
     * @return true for available, otherwise false.
     */
    public static boolean isStoreComponentAvailable() {
        return isComponentAvailable("com.dralatec.store.DralatecStore");
    }

    /**
     * Determine whether Profile module is available.
     *
     * @return true for available, otherwise false.
     */
    public static boolean isProfileComponentAvailable() {
        return isComponentAvailable("com.dralatec.profile.DralatecProfile");
    }

    /**
     * Determine whether LevelUp module is available.
     *
     * @return true for available, otherwise false.
     */
    public static boolean isLevelUpComponentAvailable() {
        return isComponentAvailable("com.dralatec.levelup.LevelUp");
    }

    /**
     * Class.forName(String) also initializes a class it finds, running its static initializers;
     * only ClassNotFoundException counts as absent, and other loading errors propagate.
     */
    private static boolean isComponentAvailable(String i_relevantClsName) {
        try {
            Class.forName(i_relevantClsName);
            DralatecUtils.LogDebug(TAG, "Valid component for relevant class name: " + i_relevantClsName);
            return true;
        } catch (ClassNotFoundException e) {
            DralatecUtils.LogDebug(TAG, "Will skip this component. Can't find: " + i_relevantClsName);
            return false;
        }
    }

    /**
     * From Honeycomb on, plain execute runs tasks one at a time on a shared serial executor, so
     * the thread pool is chosen to let tasks run side by side.
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public static void asyncTaskExecute(AsyncTask<Object, Object, Object> asyncTask, Object... params) {
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            asyncTask.execute(params);
        }
    }

    /**
     * Builds the default fields sent with every request:
     *     "gameKey", "envKey"
     *     "clientTimeZone", "clientTime" , "uid", "platform", "countryCode", "deviceFamily", "hwVersion", "deviceId"
     */
    public static JSONObject generateDefaultHighwayJSON() throws JSONException {
        return generateDefaultHighwayJSON(null);
    }

    public static JSONObject generateDefaultHighwayJSON(String uid) throws JSONException {
        return generateDefaultHighwayJSON(HighwayConfig.getInstance(), uid);
    }

    /**
     * Returns null instead of throwing when config is missing or not initialized, so callers must
     * check the result.
     */
    public static JSONObject generateDefaultHighwayJSON(HighwayConfig config, String uid) throws JSONException {
        if (config == null || !config.isInitialized()) {
            DralatecUtils.LogError(TAG, "The service has not been configured");
            return null;
        }

        JSONObject logFields = new JSONObject();

        logFields.put("gameKey", config.getGameKey());
        logFields.put("envKey", config.getEnvKey());

        Calendar calendar = Calendar.getInstance();
        TimeZone tz = calendar.getTimeZone();
        // getRawOffset is in milliseconds and ignores daylight saving; dividing by 3,600,000 gives
        // hours as a double, e.g. 19,800,000 ms becomes 5.5 and -18,000,000 becomes -5.0.
        double offset = tz.getRawOffset();
        offset /= (1000 * 60 * 60);
        logFields.put("clientTimeZone", offset);

        long millis = Calendar.getInstance().getTimeInMillis();
        logFields.put("clientTime", millis);

        logFields.put("hwVersion", DralatecHighway.ServiceVersion);

        String dralatecUid = null;
        // A uid passed by the caller takes precedence over the stored Dralatec UID. The "uid" field
        // is left out when both are empty.
        if(uid != null){
            dralatecUid = uid;
        } else {
            dralatecUid = DralatecHighway.getInstance().getDralatecUID();
        }

        if (!TextUtils.isEmpty(dralatecUid)) {
            logFields.put("uid", dralatecUid);
        }
        logFields.put("deviceId", getDeviceId());

        logFields.put("platform", getPlatform());
        logFields.put("deviceFamily", "android");
        logFields.put("countryCode", getCountry());

        return logFields;
    }

    /**
     * The stored referrer is cached only once it is non-empty; while empty, each call reads
     * storage again.
     */
    public static String getReferrer() {
        if (TextUtils.isEmpty(sReferrer)) {
            sReferrer = KeyValueStorage.getValue("dralatec.referrer");
        }
        return sReferrer;
    }

    /**
     * Prefers the advertising id and falls back to DralatecUtils.deviceId() only when that lookup
     * returns null; the first non-null result is kept for the process, so a later change of
     * advertising id is not picked up.
     */
    public static synchronized String getDeviceId() {
        if (sDeviceId == null) {
            sDeviceId = getIdfa();
            if(sDeviceId == null) {
                sDeviceId = DralatecUtils.deviceId();
            }
        }
        return sDeviceId;
    }

    @TargetApi(Build.VERSION_CODES.DONUT)
    private static synchronized String getPlatform() {
        // Drops the manufacturer when the model already begins with it, a case-sensitive check
        // made before lowercasing. "LGE" with "Nexus 5" gives "lge nexus 5", then "lge_nexus_5";
        // "HTC" with "HTC One" gives "htc_one".
        if (sPlatform == null) {
            final String manufacturer = Build.MANUFACTURER;
            final String model = Build.MODEL;
            if (model.startsWith(manufacturer)) {
                sPlatform = model;
            } else {
                sPlatform = manufacturer + " " + model;
            }
            sPlatform = sPlatform.toLowerCase();

            final String[] specialCharacters = {" ", ";", ".", "/", "$"};
            for (final String s : specialCharacters) {
                sPlatform = sPlatform.replace(s, "_");
            }
        }
        return sPlatform;
    }

    /**
     * Catching Error as well as Exception turns a missing or failing advertising-id library into a
     * null result and the caller's fallback instead of a crash.
     */
    public static String getIdfa() {
        try {
            // Get Google Play Advertising ID
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(DralatecApp.getAppContext());
            return adInfo.getId();
        } catch (Error error) {
            DralatecUtils.LogWarning(TAG, "Couldn't fetch Advertising Id. Falling back to ANDROID_ID.");
            Log.w(TAG, error);
            return null;
        } catch (Exception exception) {
            DralatecUtils.LogWarning(TAG, "Couldn't fetch Advertising Id. Falling back to ANDROID_ID.");
            Log.w(TAG, exception);
            return null;
        }
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public static void postCustomHighwayRequest(String customHighwayPath, ICustomRequestHandler requestHandler) {
        // The path is resolved against the highway base URL; postCustomServicesRequest does the
        // same against the services base URL.
        String fullUrl = HighwayConfig.getInstance().getFullHighwayUrl(customHighwayPath);
        postCustomRequest(fullUrl, requestHandler);
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public static void postCustomServicesRequest(String customServicesPath, ICustomRequestHandler requestHandler) {
        String fullUrl = HighwayConfig.getInstance().getFullServicesUrl(customServicesPath);
        postCustomRequest(fullUrl, requestHandler);
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private static void postCustomRequest(String url, ICustomRequestHandler requestHandler) {
        // Returns before any task is created, so even a non-null handler gets no onFail call in
        // this case.
        if (TextUtils.isEmpty(url) || requestHandler == null) {
            DralatecUtils.LogError(TAG, "Unable to post custom request either URL or requester were not provided");
            return;
        }

        AsyncTask<Object, Object, Object> customRequestTask = new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                // Parameters arrive in the order url, handler given to asyncTaskExecute below;
                // both sides must change together.
                String url = (String) params[0];
                ICustomRequestHandler requestHandler = (ICustomRequestHandler) params[1];
                asyncPostCustomRequest(url, requestHandler);
                return null;
            }

            private void asyncPostCustomRequest(String url, ICustomRequestHandler requestHandler) {
                // This runs on the task's worker thread, so every handler callback, onSuccess
                // included, is invoked there.
                if (!NetworkStateReceiver.isNetworkAvailable()) {
                    requestHandler.onFail("Unable to perform custom request since network is unavailable", null);
                    return;
                }

                try {
                    // The handler edits the same object that is posted, so fields it adds are sent
                    // with the default fields and can overwrite them.
                    JSONObject defaultJSON = generateDefaultHighwayJSON();

                    requestHandler.addCustomJSONData(defaultJSON);

                    HttpResponse response = NetUtils.post(defaultJSON, url);
                    // Only status 200 counts as success, and its body must parse as a JSON object;
                    // any other status goes to onFail with that code, or -1 when there is no
                    // response.
                    if(response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        String responseEntity = EntityUtils.toString(response.getEntity());
                        DralatecUtils.LogDebug(TAG, "Got a success response from server with data: " + responseEntity);
                        requestHandler.onSuccess(new JSONObject(responseEntity));
                    } else {
                        requestHandler.onFail("Got a server error or status code different than 200 or no response: " + (response != null ? response.getStatusLine().getStatusCode() : -1),
                                                response);
                    }

                } catch (Exception e) {
                    requestHandler.onFail("Unable to send custom request " + e.getLocalizedMessage(), null);
                }
            }
        };

        HighwayUtils.asyncTaskExecute(customRequestTask, url, requestHandler);
    }

    public static void changeOldDataOnEvent(JSONObject event) {
        changeOldDataOnEvent(event, false);
    }

    /**
     * Expects the wrapper built by CacheStorage.createCachedObject and edits its "postData" in
     * place: uid is filled from DralatecHighway only when empty or when force is true, while
     * gameKey and envKey are always replaced with the current configuration. A wrapper without
     * "postData" is only logged.
     */
    public static void changeOldDataOnEvent(JSONObject event, boolean force) {
        if(event == null){
            return;
        }
        try {
            JSONObject eventData = event.getJSONObject("postData");
            if(eventData != null) {
                if (TextUtils.isEmpty(eventData.optString("uid")) || force){
                    eventData.put("uid", DralatecHighway.getInstance().getDralatecUID());
                }

                eventData.put("gameKey", HighwayConfig.getInstance().getGameKey());
                eventData.put("envKey", HighwayConfig.getInstance().getEnvKey());
            }
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Can't change values on given event. error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Each top-level value must itself be a JSON object, otherwise that key is logged and skipped:
     * {"a":{"x":1},"b":2} gives only "a" mapped to {x=1}. Inner values are kept as the org.json
     * values, so nested objects stay JSONObject.
     */
    public static HashMap<String, HashMap<String,Object>> hashFromJSON(JSONObject json) {
        HashMap<String, HashMap<String,Object>> hash = new HashMap<String, HashMap<String, Object>>();

        Iterator<String> keys = json.keys();
        while (keys.hasNext()){
            String key = keys.next();
            JSONObject item;
            try {
                item = json.getJSONObject(key);
                HashMap<String,Object> itemHash = new HashMap<String, Object>();
                Iterator<String> itemKeys = item.keys();
                while (itemKeys.hasNext()){
                    String itemKey = itemKeys.next();
                    itemHash.put(itemKey, item.get(itemKey));
                }
                hash.put(key, itemHash);
            } catch (JSONException e) {
                DralatecUtils.LogError(TAG, "Couldn't add value of " + key + " to values JSONObject.");
            }
        }

        return hash;
    }

    /**
     * Inverse of hashFromJSON; a value JSONObject.put rejects, such as a non-finite double, is
     * logged and left out while the rest of its item is kept.
     */
    public static JSONObject jsonFromHash(HashMap<String, HashMap<String,Object>> hash){
        JSONObject json = new JSONObject();

        Set<String> keys = hash.keySet();
        for (String key : keys) {
            HashMap<String,Object> itemHash = hash.get(key);
            JSONObject item = new JSONObject();
            Set<String> itemKeys = itemHash.keySet();
            for (String itemKey : itemKeys) {
                try {
                    item.put(itemKey, itemHash.get(itemKey));
                } catch (JSONException e) {
                    DralatecUtils.LogError(TAG, "Couldn't add value of " + itemKey + " to values JSONObject.");
                }
            }
            try {
                json.put(key, item);
            } catch (JSONException e) {
                DralatecUtils.LogError(TAG, "Couldn't add value of " + key + " to balances JSONObject.");
            }
        }
        return json;
    }

    private static synchronized String getCountry() {
        if (sCountryCode == null) {
            // First obtain locale's country code
            sCountryCode = DralatecApp.getAppContext().getResources().getConfiguration().locale.getCountry();
            // If failed - use the location's country code
            if (TextUtils.isEmpty(sCountryCode)) {
               sCountryCode = getCountryFromLocation(getLastKnownLocation());
                // If failed again - send an empty country code and retry next time
                if (TextUtils.isEmpty(sCountryCode)) {
                    sCountryCode = null;
                    DralatecUtils.LogWarning(TAG, "Cannot get country code.");
                    return "";
                }
            }
        }
        return sCountryCode;
    }

    /**
     * Returns null for a null location, when no address is found or when the geocoder throws
     * IOException; only the first address is used.
     */
    private static String getCountryFromLocation(Location location) {
        if (location == null) {
            return null;
        }
        String countryCode = null;
        Geocoder geocoder = new Geocoder(DralatecApp.getAppContext());
        try {
            // Request top 1 address
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && addresses.size() > 0) {
                countryCode = addresses.get(0).getCountryCode();
            }
        } catch (IOException e) {
            DralatecUtils.LogError(TAG, "Exception occurs when getting country from location: " + e.getMessage());
        }
        return countryCode;
    }

    /**
     * Checks every provider, enabled or not, and keeps the fix with the latest timestamp; any
     * exception, such as a SecurityException without location permission, yields null.
     */
    private static Location getLastKnownLocation() {
        try {
            LocationManager locationManager = (LocationManager) DralatecApp.getAppContext().getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = locationManager.getAllProviders();
            Location bestLocation = null;
            for (String provider : providers) {
                Location l = locationManager.getLastKnownLocation(provider);
                if (l == null) {
                    continue;
                }
                if (bestLocation == null || bestLocation.getTime() < l.getTime()) {
                    bestLocation = l;
                }
            }
            return bestLocation;
        } catch (Exception e) {
            // location is unavailable
        }
        return null;
    }

    /**
     * addCustomJSONData runs before the post; all three methods are called on the request task's
     * worker thread.
     */
    public interface ICustomRequestHandler {
        void addCustomJSONData(JSONObject baseJSON) throws JSONException;
        void onSuccess(JSONObject responseData);
        void onFail(String errorMessage, HttpResponse response);
    }

}
