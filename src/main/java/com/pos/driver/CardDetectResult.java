/*
 * Driver-side card detection results, in the same order as CardDetectCode.
 */
package com.pos.driver;

public enum CardDetectResult {
    NO_CARD, ICC, NOT_ICC, BAD_SWIPE, MCR, MAG_HEAD_FAIL, USE_ICC_CARD, TAP_CARD_DETECTED
}
