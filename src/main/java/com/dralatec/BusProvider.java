package com.dralatec;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The one event bus of all the modules. Events are posted from background threads as well, so
 * the bus does not enforce the main thread.
 */
public final class BusProvider {

    private static Bus sBus = new Bus(ThreadEnforcer.ANY);

    public static Bus getInstance() {
        return sBus;
    }

    private BusProvider() {
    }
}
