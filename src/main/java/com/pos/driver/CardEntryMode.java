/*
 * Driver-side entry modes for interfaceType, in CardEntryType's order.
 */
package com.pos.driver;

public enum CardEntryMode {
    SWIPE, INSERT, TAP, SWIPE_OR_INSERT
}
