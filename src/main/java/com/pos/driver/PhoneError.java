/*
 * Driver-side phone errors, in the same order as PhoneErrorCode.
 */
package com.pos.driver;

public enum PhoneError {
    PHONE_NOT_SUPPORTED, INTERRUPTED
}
