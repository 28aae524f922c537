package com.dralatec;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.dralatec.events.AppToBackgroundEvent;
import com.dralatec.events.AppToForegroundEvent;

/**
 * The application of the game. It keeps the application context for the modules and follows the
 * game's activities through {@link ForegroundService}.
 */
public class DralatecApp extends Application {

    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        ForegroundService.sStartedActivities = 0;
        registerActivityLifecycleCallbacks(new ForegroundService());
    }

    public static Context getAppContext() {
        return sContext;
    }

    /**
     * The app is in the foreground while at least one of its activities is started. Each change
     * is posted on the bus as {@link AppToForegroundEvent} or {@link AppToBackgroundEvent}.
     */
    public static class ForegroundService implements ActivityLifecycleCallbacks {

        private static int sStartedActivities = 0;

        public static synchronized boolean isForeground() {
            return sStartedActivities > 0;
        }

        public static synchronized boolean isBackground() {
            return !isForeground();
        }

        @Override
        public void onActivityStarted(Activity activity) {
            synchronized (ForegroundService.class) {
                sStartedActivities++;
                if (sStartedActivities != 1) {
                    return;
                }
            }
            BusProvider.getInstance().post(new AppToForegroundEvent());
        }

        @Override
        public void onActivityStopped(Activity activity) {
            synchronized (ForegroundService.class) {
                if (sStartedActivities == 0 || --sStartedActivities != 0) {
                    return;
                }
            }
            BusProvider.getInstance().post(new AppToBackgroundEvent());
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
