package com.dralatec.sync.components;

/**
 * The part of Sync that is always there; it has no meta-data or state of its own and is ready at
 * once.
 */
public class CoreSyncComponent extends AbstractSyncComponent {

    @Override
    public void initialize() {
        super.initialize();
        onComponentReady();
    }

    @Override
    public String getComponentName() {
        return "core";
    }
}
