/*
 * Bus event summing up DLC package status: a changes flag plus the ids of changed and deleted
 * packages.
 */
package com.dralatec.dlc.events;

import java.util.ArrayList;
import java.util.List;

public class DLCPackagesStatusUpdateEvent {

    /** true when at least one package has changes to sync */
    public final boolean HasChanges;
    public final List<String> PackagesWithChanges;
    public final List<String> PackagesDeleted;

    public DLCPackagesStatusUpdateEvent(boolean hasChanges, List<String> packagesWithChanges, List<String> packagesDeleted) {
        HasChanges = hasChanges;
        // Null lists become empty ones, so listeners can iterate without null checks; HasChanges
        // is taken as passed, not derived from the lists.
        PackagesWithChanges = packagesWithChanges == null ? new ArrayList<String>() : packagesWithChanges;
        PackagesDeleted = packagesDeleted == null ? new ArrayList<String>() : packagesDeleted;
    }
}
