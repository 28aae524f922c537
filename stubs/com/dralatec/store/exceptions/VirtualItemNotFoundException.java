// Stand-in for the store module's VirtualItemNotFoundException: thrown for an unknown item id.
package com.dralatec.store.exceptions;

/** The item id is not part of the loaded economy. */
public class VirtualItemNotFoundException extends Exception {
    public VirtualItemNotFoundException(String itemId) {
        super("Virtual item not found: " + itemId);
    }
}
