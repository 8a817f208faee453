/*
 * Gives the relay its case tables and turns library records into Hashtables with fixed string
 * keys. Each getter returns the shared array itself, so a write into a returned array changes it
 * for every later lookup.
 */
package com.pos.driver;

import com.pos.reader.CardInfo;
import com.pos.reader.EmvRecord;

import java.util.Hashtable;

/**
 * Case tables for ReaderEventRelay's switches: entry i is the case label for the library
 * constant of ordinal i. The tables and the relay's labels must change together.
 */
final class ReaderEnumMapper {
    private static final int[] PHONE_ERROR = { 1, 2 };
    private static final int[] BATTERY_STATUS = { 1, 2 };
    /**
     * Nine entries whose labels skip 4 and 7 to 10; ordinal 3, for example, selects label 5, and
     * ordinal 5 selects 11.
     */
    private static final int[] ERROR = { 1, 2, 3, 5, 6, 11, 12, 13, 14 };
    private static final int[] DISPLAY_PROMPT = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18,
            19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36 };
    /**
     * Ordinals 0 to 5 give labels 1 to 6, then ordinal 6 gives 10 and ordinal 7 gives 11.
     */
    private static final int[] CARD_DETECT = { 1, 2, 3, 4, 5, 6, 10, 11 };
    private static final int[] EMV_OUTCOME = { 1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 12, 13, 14, 15 };
    private static final int[] CARD_ENTRY = { 1, 2, 3, 4 };

    static int[] phoneErrorCases() {
        return PHONE_ERROR;
    }

    static int[] batteryStatusCases() {
        return BATTERY_STATUS;
    }

    static int[] errorCases() {
        return ERROR;
    }

    static int[] displayPromptCases() {
        return DISPLAY_PROMPT;
    }

    static int[] cardDetectCases() {
        return CARD_DETECT;
    }

    static int[] emvOutcomeCases() {
        return EMV_OUTCOME;
    }

    static int[] cardEntryCases() {
        return CARD_ENTRY;
    }

    static Hashtable convertRecord(EmvRecord record) {
        Hashtable table = new Hashtable();
        // Hashtable rejects null values, so a record with a null tag or value throws
        // NullPointerException here.
        table.put("tag", record.tag);
        table.put("value", record.value);
        return table;
    }

    static Hashtable convertCardInfo(CardInfo info) {
        Hashtable table = new Hashtable();
        // Any null field throws NullPointerException, since Hashtable takes no null values.
        table.put("maskedPan", info.maskedPan);
        table.put("cardholderName", info.cardholderName);
        table.put("expiryDate", info.expiryDate);
        return table;
    }
}
