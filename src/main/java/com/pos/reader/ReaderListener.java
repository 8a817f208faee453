/*
 * Declares every event the reader library can report, from connection and power state through card
 * detection, EMV records and outcomes, display prompts and battery warnings to raw and unknown
 * data. Card details arrive as CardInfo or EmvRecord objects, which ReaderEnumMapper turns into
 * tables, or as Hashtables directly.
 */
package com.pos.reader;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Events of the reader library.
 */
public interface ReaderListener {
    void notifyLog(boolean isError, String log);
    /**
     * PhoneErrorCode has two constants, matching the two PHONE_ERROR labels.
     */
    void onPhoneError(PhoneErrorCode phoneError);
    void onProgress(double progress);
    /**
     * BatteryStatus has two constants, matching the two BATTERY_STATUS labels.
     */
    void onBatteryStatus(BatteryStatus status);
    void onOpened();
    void onReset();
    void onPrinterError(ErrorCode error);
    void onCardEntered();
    void onPrintDone();
    void onDeviceReady();
    void onDisconnect();
    void onDisplayPrompt(DisplayPrompt prompt);
    void onSessionEnd();
    void onDataReceived(String data);
    void onInterfaceSelected();
    void onTransactionApproved();
    void onTagsRead(ArrayList list);
    void onDeviceOpened();
    void onClosed();
    void onErrorText(String text);
    void onApduResponse(boolean success, String data, int status);
    void onStatusText(String text);
    void onRecordRead(EmvRecord record);
    void onRecordsRead(List records);
    void onInfo(String info);
    void onEnabledChanged(boolean enabled);
    /**
     * CardDetectCode's eight constants line up by ordinal with CARD_DETECT's eight entries:
     * TAP_CARD_DETECTED, ordinal 7, selects label 11.
     */
    void onCardDetected(CardDetectCode code, Hashtable cardData);
    void onExtraData(Hashtable data);
    void onSwipeResult(boolean success, String result);
    void onInsertResult(boolean success, String result);
    void onWarning(String warning);
    void onPrompt(String prompt);
    void onKeyData(Hashtable data);
    void onDataRead(boolean success, Hashtable data);
    void onResultData(Hashtable data);
    void onTransactionData(Hashtable data);
    void onSwipeEnabled(boolean enabled);
    /**
     * type is always null, since RawPacketType has no constants.
     */
    void onRawPacket(RawPacketType type, String hexData, int length);
    void onPowerChanged(boolean powered);
    void onCardAtr(boolean success, String ksn, String atr, int atrLength);
    void onUnknownData(boolean success, String data, int length);
    void onCardResult(CardInfo result, String command);
    void onMessage(String message);
    void onCardOutcome(EmvOutcomeCode outcome, Hashtable details);
    void onStateChanged(boolean state);
    void onCardInfo(CardInfo info);
    void onSetup(Hashtable data);
    void onRecovery(String text);
    /**
     * CardEntryType's four constants line up by ordinal with CARD_ENTRY's labels 1 to 4.
     */
    void onInterfaceType(CardEntryType type);
}
