/*
 * Posted by NetworkStateReceiver when a connectivity change leaves the device connected.
 */
package com.dralatec.highway.events;

public class HighwayNetworkConnectedEvent {
}
