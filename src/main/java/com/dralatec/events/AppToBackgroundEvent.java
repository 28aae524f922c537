/*
 * Posted by ForegroundService when the last started activity stops.
 */
package com.dralatec.events;

public class AppToBackgroundEvent {
}
