// Stand-in for the levelup module's GateClosedEvent.
package com.dralatec.levelup.events;

/** Posted when a gate closed. */
public class GateClosedEvent {
    public final String GateId;

    public GateClosedEvent(String gateId) { GateId = gateId; }
}
