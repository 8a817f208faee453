package com.pos.driver;

/**
 * Describes operation results
 */
public enum OperationResult {
    /**
     * Public constant names; renaming one breaks callers and valueOf lookups.
     */
    SUCCESS,
    FAIL,
    CANCEL,
    TIMEOUT,
    NOT_DEFINE
}
