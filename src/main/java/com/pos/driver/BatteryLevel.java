/*
 * Driver-side battery warnings, in the same order as BatteryStatus.
 */
package com.pos.driver;

public enum BatteryLevel {
    LOW, CRITICALLY_LOW
}
