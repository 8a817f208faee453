package com.pos.driver;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.bluetooth.pipe.PipeSource;
import com.pos.reader.TransactionOutcome;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The driver's controller. An app receives the reader's events by subclassing it: the event
 * methods are its hooks.
 */
public class ReaderController {
    static double progress = 0;
    static ReaderController active;

    boolean audioRouting = false;
    SettingsHelper settings;

    public ReaderController(Context context) {
        active = this;
    }

    public void setInputMode(InputMode mode) {
    }

    public InputMode getInputMode() {
        return null;
    }

    public void startAudioInput() {
    }

    void suspendAudio() {
    }

    void resumeAudio() {
    }

    public void connect(BluetoothDevice device) {
    }

    public void disconnect() {
    }

    void onBtv2Connected(BluetoothSocket socket) {
    }

    void onBtv2Disconnected() {
    }

    void onBtv4Connected(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, PipeSource source, Object session) {
    }

    void onBtv4Disconnected() {
    }

    void onAclDisconnected() {
    }

    public void reportProgress(double value) {
        progress = value;
    }

    public void setEnabled(boolean enabled) {
    }

    public void approve(TransactionOutcome outcome) {
    }

    public void notifyLog(boolean isError, String log) {
    }

    public void reportPhoneError(PhoneError error) {
    }

    public void reportBatteryLevel(BatteryLevel level) {
    }

    public void reportError(ReaderError error) {
    }

    public void cardEntered() {
    }

    public void reportDisplayMessage(DisplayMessage message) {
    }

    public void endSession() {
    }

    public void dataReceived(String data) {
    }

    public void selectInterface(PaymentInterface paymentInterface) {
    }

    public void tagsRead(ArrayList tags, boolean flag) {
    }

    public void open() {
    }

    public void close() {
    }

    public void errorText(String text) {
    }

    public void apduResponse(boolean success, Hashtable data) {
    }

    public void statusText(String text) {
    }

    public void recordRead(Hashtable record) {
    }

    public void recordsRead(List records) {
    }

    public void info(String text) {
    }

    public void enabledChanged(boolean enabled) {
    }

    public void cardDetected(CardDetectResult result, Hashtable cardData) {
    }

    public void extraData(Hashtable data) {
    }

    public void swipeResult(boolean success, String result) {
    }

    public void insertResult(boolean success, String result) {
    }

    public void warning(String text) {
    }

    public void prompt(String text) {
    }

    public void keyData(Hashtable data) {
    }

    public void dataRead(boolean success, Hashtable data) {
    }

    public void resultData(Hashtable data) {
    }

    public void transactionData(Hashtable data) {
    }

    public void swipeEnabled(boolean enabled) {
    }

    public void cardAtr(boolean success, Hashtable data) {
    }

    public void cardResult(Hashtable info, String command) {
    }

    public void message(String text) {
    }

    public void cardOutcome(EmvOutcome outcome) {
    }

    public void stateChanged(boolean state) {
    }

    public void cardInfo(Hashtable info) {
    }

    public void setup(Hashtable data) {
    }

    public void recovery(String text) {
    }

    public void interfaceType(CardEntryMode mode) {
    }
}
