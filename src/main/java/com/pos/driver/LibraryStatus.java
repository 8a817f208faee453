package com.pos.driver;

/**
 * Defines status for libraries used by driver
 */
public enum LibraryStatus {
    /**
     * Public constant names; renaming one breaks callers and valueOf lookups.
     */
    OK,
    POS_LIB_ERROR,
    POS_LIB_NOT_FOUND,
    SERIAL_PORT_LIB_ERROR,
    SERIAL_PORT_LIB_NOT_FOUND
}
