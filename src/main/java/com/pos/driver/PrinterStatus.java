package com.pos.driver;

/**
 * Defines statuses for printing
 */
public enum PrinterStatus {
    /**
     * Public constant names; renaming one breaks callers and valueOf lookups.
     */
    SUCCESS,
    NO_PAPER,
    WRONG_CMD,
    OVERHEAT,
    BUSY
}
