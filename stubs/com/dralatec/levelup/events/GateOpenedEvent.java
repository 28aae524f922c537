// Stand-in for the levelup module's GateOpenedEvent.
package com.dralatec.levelup.events;

/** Posted when a gate opened. */
public class GateOpenedEvent {
    public final String GateId;

    public GateOpenedEvent(String gateId) { GateId = gateId; }
}
