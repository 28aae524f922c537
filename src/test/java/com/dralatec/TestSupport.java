package com.dralatec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;

import com.dralatec.data.KeyValueStorage;
import com.dralatec.dlc.DralatecDLC;
import com.dralatec.gifting.DralatecGifting;
import com.dralatec.highway.DralatecHighway;
import com.dralatec.highway.HighwayConfig;
import com.dralatec.highway.HighwayUtils;
import com.dralatec.server.GameServer;
import com.dralatec.sync.DralatecSync;
import com.dralatec.sync.MetaDataSyncer;
import com.dralatec.sync.StateSyncer;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * What the tests share: a fresh process of the game on a given device, the server's stand-in, and
 * waiting for what happens on background threads.
 */
public final class TestSupport {

    public static final String GAME_KEY = "game-key";
    public static final String SECRET = "env-secret";

    /**
     * Forgets the modules' singletons and the bus, as a new process of the app on this device does.
     */
    public static void newProcess(String androidId) throws Exception {
        // What the last process still had running finishes first, so it posts nothing on the new bus.
        awaitTasks();
        Class<?>[] singletons = {DralatecHighway.class, HighwayConfig.class, DralatecSync.class,
                MetaDataSyncer.class, StateSyncer.class, DralatecGifting.class, DralatecDLC.class};
        for (Class<?> singleton : singletons) {
            for (Field field : singleton.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == singleton) {
                    setStatic(field, null);
                }
            }
        }
        for (String name : new String[]{"sReferrer", "sDeviceId", "sPlatform", "sCountryCode"}) {
            setStatic(HighwayUtils.class.getDeclaredField(name), null);
        }
        setStatic(BusProvider.class.getDeclaredField("sBus"), new Bus(ThreadEnforcer.ANY));
        Settings.Secure.putString(DralatecApp.getAppContext().getContentResolver(),
                Settings.Secure.ANDROID_ID, androidId);
    }

    /**
     * Another device: its storage starts empty, and a new process of the app runs on it.
     */
    public static void newDevice(String androidId) throws Exception {
        DralatecApp.getAppContext().deleteDatabase("dralatec.kvs.db");
        setStatic(KeyValueStorage.class.getDeclaredField("sDb"), null);
        newProcess(androidId);
    }

    /** Starts the server's stand-in and points Highway's URL setting at it. */
    public static GameServer startServer(File dlcFolder) throws Exception {
        GameServer server = new GameServer(GAME_KEY, dlcFolder);
        server.start();
        HighwayConfig.getInstance().setUrls(server.highwayUrl(), server.servicesUrl());
        return server;
    }

    /**
     * Stops the server once the requests in flight are answered: a request cut off by the stop
     * would wait for its answer for good.
     */
    public static void stopServer(GameServer server) throws Exception {
        awaitTasks();
        server.stop();
    }

    private static void awaitTasks() throws Exception {
        ThreadPoolExecutor asyncTasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        await("the running tasks", () -> asyncTasks.getActiveCount() == 0);
    }

    /** Starts an activity of the game, so the app is in the foreground. */
    public static ActivityController<Activity> startActivity() {
        return Robolectric.buildActivity(Activity.class).setup();
    }

    /** Highway as the game starts it. */
    public static void startHighway() {
        DralatecHighway.getInstance().initialize(SECRET, GAME_KEY);
        DralatecHighway.getInstance().start();
    }

    /** The device's network goes down or comes back, with the broadcast the device sends. */
    public static void setNetwork(boolean up) {
        Context context = DralatecApp.getAppContext();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Waits for an event of the type among those a test recorded, and gives the first one. */
    public static <T> T awaitEvent(List<Object> events, Class<T> type) throws Exception {
        await(type.getSimpleName(), () -> events.stream().anyMatch(type::isInstance));
        return type.cast(events.stream().filter(type::isInstance).findFirst().get());
    }

    private static void setStatic(Field field, Object value) throws Exception {
        field.setAccessible(true);
        field.set(null, value);
    }

    private TestSupport() {
    }
}
