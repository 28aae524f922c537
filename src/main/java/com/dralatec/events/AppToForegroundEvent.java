/*
 * Posted by ForegroundService when the started-activity count goes from 0 to 1.
 */
package com.dralatec.events;

public class AppToForegroundEvent {
}
