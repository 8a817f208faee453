/*
 * Entry types; four constants, as many as the CARD_ENTRY case table has entries.
 */
package com.pos.reader;

public enum CardEntryType {
    SWIPE, INSERT, TAP, SWIPE_OR_INSERT
}
