/*
 * Turns each connectivity broadcast into one of two bus events, judging by the device's active
 * network rather than by the broadcast's contents. isNetworkAvailable can also be called on its
 * own.
 */
package com.dralatec.highway.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.highway.events.HighwayNetworkConnectedEvent;
import com.dralatec.highway.events.HighwayNetworkDisconnectedEvent;

/**
 * Posts {@link HighwayNetworkConnectedEvent} or {@link HighwayNetworkDisconnectedEvent} on each
 * connectivity change of the device.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isNetworkAvailable()) {
            BusProvider.getInstance().post(new HighwayNetworkConnectedEvent());
        } else {
            BusProvider.getInstance().post(new HighwayNetworkDisconnectedEvent());
        }
    }

    public static boolean isNetworkAvailable() {
        // Uses the context kept by DralatecApp, not the one passed to onReceive, so
        // DralatecApp.onCreate must already have run.
        ConnectivityManager connectivityManager = (ConnectivityManager) DralatecApp.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // No active network counts as disconnected, and so does a network that exists but is not
        // yet connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
