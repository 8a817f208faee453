/*
 * Outcome of checking a received frame's length and CRC.
 */
package com.a.a;

enum ParseResult {
    SUCCESS,
    CRC_ERROR,
    LENGTH_INCORRECT
}
