package com.dralatec.sync.events;

import java.util.ArrayList;
import java.util.List;

/**
 * This class describes the behavior of the event in DRALATEC SDK as
 * it gets posted.
 */
public class MetaDataSyncFinishedEvent {

    /**
     * Never null after construction; holds a copy, so later changes to the caller's list are not
     * seen here.
     */
    public List<String> MetaDataChangedComponents;

    // C'tor //

    /**
     * C'tor for the MetaDataSyncFinishedEvent.
     *
     * @param metaDataChangedComponents List of changed components
     */
    public MetaDataSyncFinishedEvent(List<String> metaDataChangedComponents) {
        MetaDataChangedComponents = new ArrayList<String>();
        // A null argument yields an empty list, so every check answers false.
        if (metaDataChangedComponents != null) {
            MetaDataChangedComponents.addAll(metaDataChangedComponents);
        }
    }

    // Methods //

    /**
     * Does 'Store' component has meta data changes in sync.
     *
     * @return true if meta-data of 'Store' has changed during sync. false otherwise
     */
    public boolean IsStoreMetaDataChanged() {
        // Must match StoreSyncComponent.getComponentName, which returns "store".
        return IsMetaDataChanged("store");
    }

    /**
     * Does 'Levelup' component has meta data changes in sync.
     *
     * @return true if meta-data of 'Levelup' has changed during sync. false otherwise
     */
    public boolean IsLevelupMetaDataChanged() {
        return IsMetaDataChanged("levelup");
    }

    /**
     * Is meta data for component <code>componentName</code> in the list of changed components.
     *
     * @param componentName The componentName of the component which you want to search for.
     * @return Whether or not 'componentName' has changed.
     */
    private boolean IsMetaDataChanged(String componentName) {
        // Exact, case-sensitive match through equals; duplicates in the list make no difference.
        return (MetaDataChangedComponents.indexOf(componentName) != -1);
    }
}
