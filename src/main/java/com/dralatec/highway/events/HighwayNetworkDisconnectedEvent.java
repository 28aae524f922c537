/*
 * Posted by NetworkStateReceiver when a connectivity change finds no connected network.
 */
package com.dralatec.highway.events;

public class HighwayNetworkDisconnectedEvent {
}
