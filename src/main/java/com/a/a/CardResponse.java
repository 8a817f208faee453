/*
 * Parses a card-read data frame into hex and text fields and can export them as a Hashtable. The
 * constructor walks the frame with a running offset: fixed positions hold the encrypted card data
 * length and four one-byte lengths, then the variable-length fields follow back to back, then
 * fixed-size trailing fields. Lengths that run past the frame surface as exceptions from
 * System.arraycopy.
 */
package com.a.a;

import java.util.Hashtable;

final class CardResponse {
    String formatID;
    String finalMessage;
    String encCardData;
    String encCardRandomNumber;
    String ksn;
    String encPan;
    String encPanRandomNumber;
    String panSequenceNumber;
    String expiryDate;
    String macData;
    String macRandomNumber;

    CardResponse(byte[] frame) {
        // Byte 1, the frame's subcode position, is the format ID.
        this.formatID                = HexUtil.byteToHex(frame[1]);

        // Bytes 2-3 give the payload length, and the whole payload from index 4 is kept as
        // finalMessage.
        byte[] finalMsgBytes = new byte[(frame[2] & 0xFF) << 8 | (frame[3] & 0xFF)];
        System.arraycopy(frame, 4, finalMsgBytes, 0, finalMsgBytes.length);
        this.finalMessage            = HexUtil.bytesToHex(finalMsgBytes);

        // The lengths sit inside the payload: a big-endian two-byte card data length at 7-8, then
        // single bytes for the card random number (9), PAN random number (10), KSN (11) and
        // encrypted PAN (12).
        int encCardDataLength = (frame[7] & 0xFF) << 8 | (frame[8] & 0xFF);
        int encCardRandomNumberLength = frame[9] & 0xFF;
        int encPanRandomNumberLength = frame[10] & 0xFF;
        int ksnLength = frame[11] & 0xFF;
        int encPanLength = frame[12] & 0xFF;

        byte[] encCardDataBytes = new byte[encCardDataLength];
        // Card data starts at 13; e.g. a length of 0x00 0x20 fills bytes 13-44, and the next field
        // starts at 45.
        System.arraycopy(frame, 13, encCardDataBytes, 0, encCardDataBytes.length);
        this.encCardData             = HexUtil.bytesToHex(encCardDataBytes);
        int lastLength = 13 + encCardDataBytes.length;

        byte[] encCardRandomNumberBytes = new byte[encCardRandomNumberLength];
        System.arraycopy(frame, lastLength, encCardRandomNumberBytes, 0, encCardRandomNumberBytes.length);
        this.encCardRandomNumber     = HexUtil.bytesToHex(encCardRandomNumberBytes);
        lastLength += encCardRandomNumberBytes.length;

        // The data order differs from the length order: KSN and encrypted PAN come before the PAN
        // random number, whose length was read at byte 10.
        byte[] ksnBytes = new byte[ksnLength];
        System.arraycopy(frame, lastLength, ksnBytes, 0, ksnBytes.length);
        this.ksn                     = HexUtil.bytesToHex(ksnBytes);
        lastLength += ksnBytes.length;

        byte[] encPanBytes = new byte[encPanLength];
        System.arraycopy(frame, lastLength, encPanBytes, 0, encPanBytes.length);
        this.encPan                  = HexUtil.bytesToHex(encPanBytes);
        lastLength += encPanBytes.length;

        byte[] encPanRandomNumber = new byte[encPanRandomNumberLength];
        System.arraycopy(frame, lastLength, encPanRandomNumber, 0, encPanRandomNumber.length);
        this.encPanRandomNumber      = HexUtil.bytesToHex(encPanRandomNumber);
        lastLength += encPanRandomNumber.length;

        byte[] panSequenceNumberBytes = new byte[3];
        System.arraycopy(frame, lastLength, panSequenceNumberBytes, 0, panSequenceNumberBytes.length);
        // These three bytes and the four expiry bytes are decoded as text with the platform
        // default charset, not as hex.
        this.panSequenceNumber       = new String(panSequenceNumberBytes);
        lastLength += panSequenceNumberBytes.length;

        byte[] expiryDateBytes = new byte[4];
        System.arraycopy(frame, lastLength, expiryDateBytes, 0, expiryDateBytes.length);
        this.expiryDate              = new String(expiryDateBytes);
        lastLength += expiryDateBytes.length;

        // The last two fields have fixed four-byte sizes.
        byte[] macDataBytes = new byte[4];
        System.arraycopy(frame, lastLength, macDataBytes, 0, macDataBytes.length);
        this.macData                 = HexUtil.bytesToHex(macDataBytes);
        lastLength += macDataBytes.length;

        byte[] macRandomNumberBytes = new byte[4];
        System.arraycopy(frame, lastLength, macRandomNumberBytes, 0, macRandomNumberBytes.length);
        this.macRandomNumber         = HexUtil.bytesToHex(macRandomNumberBytes);
    }

    static Hashtable toHashtable(CardResponse response) {
        // Keys repeat the field names exactly, and all eleven fields are also logged one per line
        // with CRLF separators.
        Hashtable hashtable = new Hashtable();
        hashtable.put("formatID", response.formatID);
        hashtable.put("finalMessage", response.finalMessage);
        hashtable.put("encCardData", response.encCardData);
        hashtable.put("encCardRandomNumber", response.encCardRandomNumber);
        hashtable.put("ksn", response.ksn);
        hashtable.put("encPan", response.encPan);
        hashtable.put("encPanRandomNumber", response.encPanRandomNumber);
        hashtable.put("panSequenceNumber", response.panSequenceNumber);
        hashtable.put("expiryDate", response.expiryDate);
        hashtable.put("macData", response.macData);
        hashtable.put("macRandomNumber", response.macRandomNumber);

        String logText = "" + "formatID: " + response.formatID + "\r\n";
        logText = logText + "finalMessage: " + response.finalMessage + "\r\n";
        logText = logText + "encCardData: " + response.encCardData + "\r\n";
        logText = logText + "encCardRandomNumber: " + response.encCardRandomNumber + "\r\n";
        logText = logText + "ksn: " + response.ksn + "\r\n";
        logText = logText + "encPan: " + response.encPan + "\r\n";
        logText = logText + "encPanRandomNumber: " + response.encPanRandomNumber + "\r\n";
        logText = logText + "panSequenceNumber: " + response.panSequenceNumber + "\r\n";
        logText = logText + "expiryDate: " + response.expiryDate + "\r\n";
        logText = logText + "macData: " + response.macData + "\r\n";
        DebugLog.log(logText + "macRandomNumber: " + response.macRandomNumber + "\r\n");
        return hashtable;
    }
}
