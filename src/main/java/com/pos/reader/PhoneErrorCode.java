/*
 * Phone errors; two constants, as many as the PHONE_ERROR case table has entries.
 */
package com.pos.reader;

public enum PhoneErrorCode {
    PHONE_NOT_SUPPORTED, INTERRUPTED
}
