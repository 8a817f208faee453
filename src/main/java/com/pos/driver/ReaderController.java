/*
 * Acts as the app-facing reader driver: it runs the audio reader library or a Bluetooth link, and
 * both reach the same overridable event hooks. The constructor makes itself the static active
 * controller, builds the settings, a BluetoothConnector and a ReaderEventRelay, and listens for
 * headset plug broadcasts. connect bonds the device if needed on a background thread, then either
 * opens RFCOMM and hands the socket to the connector, or opens GATT, where gattCallback finds the
 * SPP characteristic and passes a pipe to the connector. The Btv2 and Btv4 connected methods feed
 * the connection's stream to a second library instance reporting to the same relay; the
 * disconnected methods release it and report stateChanged(false).
 */
package com.pos.driver;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.bluetooth.pipe.PipeSource;
import com.pos.reader.TransactionOutcome;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The driver's controller. An app receives the reader's events by subclassing it: the event
 * methods are its hooks.
 */
public class ReaderController {
    /**
     * Last value given to reportProgress; static, so every controller shares it.
     */
    static double progress = 0;
    /**
     * Each new controller overwrites this in its constructor, so it holds the most recently built
     * one.
     */
    static ReaderController active;

    /** How long a connect waits for bonding to end. */
    private static final long BOND_TIMEOUT_MS = 20000;

    boolean audioRouting = true;
    SettingsHelper settings;

    private final Context context;
    final BluetoothConnector connector;
    private final ReaderEventRelay relay;
    /**
     * Ignores every focus change; it exists so requestAudioFocus and abandonAudioFocus get the
     * same listener object, which abandoning needs to match the request.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = change -> { };
    private InputMode inputMode;
    /**
     * Library instance for audio input; built by startAudioInput and cleared by resumeAudio.
     */
    private com.a.a.ReaderController audioReader;
    /**
     * Library instance reading the current Bluetooth stream; replaced on each connection and
     * cleared by stopReading.
     */
    private com.a.a.ReaderController linkReader;
    private BluetoothSocket socket;
    private BluetoothGatt gatt;
    /**
     * Receives each notified GATT value; set from the session object passed to onBtv4Connected,
     * and gattCallback passes the pipe's sink in that place.
     */
    private OutputStream btv4Input;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Losing the GATT link tears it down through the connector, as an explicit
                // disconnect does.
                connector.disconnectBtv4();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The first service with a characteristic of the SPP UUID is used; later services are
            // not checked.
            for (BluetoothGattService service : gatt.getServices()) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(BluetoothConnector.sppUuid);
                if (characteristic != null) {
                    // When startBtv4 returns null, setup stops here: no notifications are enabled
                    // and no error is reported.
                    PipeSource source = connector.startBtv4();
                    if (source != null) {
                        gatt.setCharacteristicNotification(characteristic, true);
                        BluetoothGattDescriptor config = characteristic.getDescriptor(BluetoothConnector.configUuid);
                        if (config != null) {
                            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(config);
                        }
                        // The sink goes as the session, tying notified values to the source that
                        // startReading hands to the library.
                        connector.connectBtv4(gatt, characteristic, source, source.sink);
                    }
                    return;
                }
            }
            // Reached only when no discovered service has the SPP characteristic.
            reportError(ReaderError.FAIL_TO_START_BTV4);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            try {
                btv4Input.write(characteristic.getValue());
                // flush wakes the pipe's reader for each value rather than waiting for more bytes.
                btv4Input.flush();
            } catch (IOException e) {
                reportError(ReaderError.COMM_ERROR);
            }
        }
    };

    public ReaderController(Context context) {
        this.context = context;
        // Each new controller replaces the static active one.
        active = this;
        this.settings = new SettingsHelper(context);
        this.connector = new BluetoothConnector(context, this);
        this.relay = new ReaderEventRelay(this);
        // Headset plug broadcasts reach this controller from construction on.
        context.registerReceiver(new HeadsetPlugReceiver(this), new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    public void setInputMode(InputMode mode) {
        this.inputMode = mode;
    }

    public InputMode getInputMode() {
        return this.inputMode;
    }

    /** Starts the audio reader library, which reports to the relay. */
    public void startAudioInput() {
        if (this.audioReader == null) {
            // Built once and reused across calls until resumeAudio drops it.
            this.audioReader = new com.a.a.ReaderController(this.context, this.relay);
        }
        this.audioReader.start();
    }

    /** Takes audio focus, so other audio stops while the reader is plugged in. */
    void suspendAudio() {
        // Transient gain asks other audio to pause for now rather than give up focus for good.
        audioManager().requestAudioFocus(this.focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    /** Gives the audio back: the reader library stops, and audio focus goes back. */
    void resumeAudio() {
        if (this.audioReader != null) {
            this.audioReader.stop();
            // Nulling it makes the next startAudioInput build a fresh library instance.
            this.audioReader = null;
        }
        audioManager().abandonAudioFocus(this.focusListener);
    }

    private AudioManager audioManager() {
        return (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Connects a Bluetooth reader on a thread of its own: an unbonded one is bonded first; a
     * classic one over an RFCOMM socket, a low-energy one over GATT.
     */
    public void connect(final BluetoothDevice device) {
        // Runs on its own thread because the bond wait and socket.connect() block.
        new Thread(() -> {
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                // Registered just for the bonding wait and unregistered after it, whether bonding
                // succeeded or timed out.
                BluetoothEventReceiver bondReceiver = new BluetoothEventReceiver(this.connector);
                this.context.registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
                // Bonding starts and the state is checked again while holding the lock, so a bond
                // already complete skips the wait, and a notify sent by a holder of the lock can't
                // fall between the check and the wait.
                synchronized (BluetoothConnector.lock) {
                    device.createBond();
                    try {
                        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                            // Waits at most BOND_TIMEOUT_MS, 20000 ms; on timeout or interrupt the
                            // connect goes on whatever the bond state.
                            BluetoothConnector.lock.wait(BOND_TIMEOUT_MS);
                        }
                    } catch (InterruptedException e) {
                    }
                }
                this.context.unregisterReceiver(bondReceiver);
            }
            // Only pure LE devices use GATT; classic and dual-mode devices go over RFCOMM.
            if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                // Returns at once; the rest of the setup runs in gattCallback.
                device.connectGatt(this.context, false, this.gattCallback);
                return;
            }
            try {
                BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothConnector.sppUuid);
                socket.connect();
                this.connector.connectBtv2(device, socket);
            } catch (IOException e) {
                // A failed RFCOMM connect reaches the app as COMM_ERROR.
                reportError(ReaderError.COMM_ERROR);
            }
        }).start();
    }

    public void disconnect() {
        // Both transports are told to disconnect, whichever one is connected.
        this.connector.disconnectBtv2();
        this.connector.disconnectBtv4();
    }

    /**
     * Hands a connection's input to the reader library, which reads the reader's frames from it
     * and reports them to the relay, as it does the frames it hears.
     */
    private void startReading(InputStream input) {
        // A separate instance from the audio one, but with the same relay, so Bluetooth frames
        // reach the same hooks as audio frames.
        this.linkReader = new com.a.a.ReaderController(this.context, this.relay);
        this.linkReader.startReading(input);
    }

    private void stopReading() {
        if (this.linkReader != null) {
            this.linkReader.stopReading();
            this.linkReader = null;
        }
    }

    void onBtv2Connected(BluetoothSocket socket) {
        // Kept so onBtv2Disconnected can close it.
        this.socket = socket;
        try {
            startReading(socket.getInputStream());
        } catch (IOException e) {
            reportError(ReaderError.COMM_ERROR);
        }
        stateChanged(true);
    }

    void onBtv2Disconnected() {
        try {
            // A failed close is ignored; reading still stops and the state change is still
            // reported.
            this.socket.close();
        } catch (IOException e) {
        }
        stopReading();
        stateChanged(false);
    }

    void onBtv4Connected(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, PipeSource source, Object session) {
        this.gatt = gatt;
        this.btv4Input = (OutputStream) session;
        startReading(source);
        stateChanged(true);
    }

    void onBtv4Disconnected() {
        // disconnect drops the link before close releases the GATT client.
        this.gatt.disconnect();
        this.gatt.close();
        stopReading();
        stateChanged(false);
    }

    void onAclDisconnected() {
        // An ACL drop disconnects both transports, as disconnect() does.
        disconnect();
    }

    public void reportProgress(double value) {
        // Only stored in the static field; no hook is called.
        progress = value;
    }

    /**
     * Event hooks from here on have empty bodies; a subclass overrides the ones it needs.
     */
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

    /**
     * Also called by this class for GATT, socket and stream failures, with FAIL_TO_START_BTV4 or
     * COMM_ERROR.
     */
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

    /**
     * Called by this class with true when a Bluetooth connection is set up and false after it is
     * torn down.
     */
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
