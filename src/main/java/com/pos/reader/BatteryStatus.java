/*
 * Battery states; two constants, as many as the BATTERY_STATUS case table has entries.
 */
package com.pos.reader;

public enum BatteryStatus {
    LOW, CRITICALLY_LOW
}
