/*
 * Has the single interface value that selectInterface can receive.
 */
package com.pos.driver;

public enum PaymentInterface {
    PHONE
}
