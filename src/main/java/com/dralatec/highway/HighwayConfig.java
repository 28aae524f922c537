package com.dralatec.highway;

/**
 * Highway's settings: the game's keys and the base URLs of the Highway and services servers.
 * The URLs are set by the host with {@link #setUrls} before Highway starts.
 */
public class HighwayConfig {

    private static HighwayConfig sInstance = null;

    private String mGameKey = null;
    private String mEnvKey = null;
    private String mHighwayUrl = null;
    private String mServicesUrl = null;

    public static synchronized HighwayConfig getInstance() {
        if (sInstance == null) {
            sInstance = new HighwayConfig();
        }
        return sInstance;
    }

    /**
     * @param secret the game environment's secret, sent as the env key
     * @param gameKey the game's key
     */
    public synchronized void initialize(String secret, String gameKey) {
        mEnvKey = secret;
        mGameKey = gameKey;
    }

    public synchronized void setUrls(String highwayUrl, String servicesUrl) {
        mHighwayUrl = highwayUrl;
        mServicesUrl = servicesUrl;
    }

    public synchronized boolean isInitialized() {
        return mGameKey != null && mEnvKey != null;
    }

    public synchronized String getGameKey() {
        return mGameKey;
    }

    public synchronized String getEnvKey() {
        return mEnvKey;
    }

    public synchronized String getHighwayUrl() {
        return mHighwayUrl;
    }

    public synchronized String getServicesUrl() {
        return mServicesUrl;
    }

    public String getFullHighwayUrl(String relativeUrl) {
        return joinUrl(getHighwayUrl(), relativeUrl);
    }

    public String getFullServicesUrl(String relativeUrl) {
        return joinUrl(getServicesUrl(), relativeUrl);
    }

    private static String joinUrl(String baseUrl, String relativeUrl) {
        if (baseUrl == null) {
            return null;
        }
        return baseUrl + "/" + relativeUrl;
    }
}
