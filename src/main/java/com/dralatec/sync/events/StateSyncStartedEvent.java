/*
 * Empty class: its type alone is the signal, with no data attached.
 */
package com.dralatec.sync.events;

public class StateSyncStartedEvent {
}
