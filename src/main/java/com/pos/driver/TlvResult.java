package com.pos.driver;

/**
 * Describes result of operation with TLV data
 */
public enum TlvResult {
    /**
     * Public constant names; renaming one breaks callers and valueOf lookups.
     */
    SUCCESS,
    TAG_NOT_FOUND,
    LENGTH_INCORRECT,
    TLV_INCORRECT,
    TAG_INCORRECT,
    BOOTLOADER_NOT_SUPPORT
}
