/*
 * Holds lists of changed and failed component names; the constructor copies both given lists, so
 * later edits to the caller's lists don't show here.
 */
package com.dralatec.sync.events;

import java.util.ArrayList;
import java.util.List;

public class StateSyncFinishedEvent {

    public final List<String> ChangedComponents;
    public final List<String> FailedComponents;

    public StateSyncFinishedEvent(List<String> changedComponents, List<String> failedComponents) {
        ChangedComponents = new ArrayList<String>(changedComponents);
        FailedComponents = new ArrayList<String>(failedComponents);
    }
}
