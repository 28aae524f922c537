package com.dralatec.highway.components;

/**
 * The store's Highway component: the store is reported through Sync, so this one only takes part
 * in Highway's start and shutdown.
 */
public class StoreHighwayComponent extends AbstractHighwayComponent {
}
