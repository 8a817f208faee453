/*
 * Holds three card fields as final strings; ReaderEnumMapper copies them into a table keyed by the
 * field names.
 */
package com.pos.reader;

/**
 * Card details the reader reports.
 */
public final class CardInfo {
    public final String maskedPan;
    public final String cardholderName;
    public final String expiryDate;

    public CardInfo(String maskedPan, String cardholderName, String expiryDate) {
        this.maskedPan = maskedPan;
        this.cardholderName = cardholderName;
        this.expiryDate = expiryDate;
    }
}
