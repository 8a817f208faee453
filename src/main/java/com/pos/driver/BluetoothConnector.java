/*
 * Tracks one Bluetooth reader link through the state field and tells the ReaderController when a
 * BTV2 (socket) or BTV4 (GATT) connection is made or lost. The connect methods succeed only from
 * IDLE and report ILLEGAL_STATE otherwise. Each disconnect method acts only from its own connected
 * state, so a call in the wrong state does nothing. connectBtv2 also registers a
 * BluetoothEventReceiver, which reads this object's package-private fields directly. startBtv4
 * builds the pipe pair for BTV4 data and returns its source end, or null after reporting
 * FAIL_TO_START_BTV4.
 */
package com.pos.driver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.bluetooth.pipe.PipeSink;
import com.bluetooth.pipe.PipeSource;

import java.util.UUID;

/**
 * Handles connection / disconnection for BTV2 or BTV4 based Bluetooth devices
 */
final class BluetoothConnector {
    /**
     * Shared monitor. BluetoothEventReceiver calls notify on it when a bonding attempt ends, which
     * wakes one thread waiting on it, if there is one.
     */
    static final Object lock = new Object();

    protected static final UUID sppUuid = UUID.fromString( "0000FFA2-0000-1000-8000-00805F9B34FB" );
    /** The notification descriptor, written to switch the reader's notifications on. */
    protected static final UUID configUuid;
    static {
        UUID.fromString( "00001101-0000-1000-8000-00805F9B34FB" );
        UUID.fromString( "0000FFA0-0000-1000-8000-00805F9B34FB" );
        UUID.fromString( "0000FFA1-0000-1000-8000-00805F9B34FB" );
        UUID.fromString( "0000FFA3-0000-1000-8000-00805F9B34FB" );
        configUuid = UUID.fromString( "00002902-0000-1000-8000-00805F9B34FB" );
    }

    /**
     * Starts at IDLE. The connect methods move it to a CONNECTED value and the matching disconnect
     * method moves it back. The receiver also tests for SCANNING_BTV2 and CONNECTING_BTV2, which
     * this class never assigns.
     */
    BluetoothState state = BluetoothState.IDLE;
    /**
     * Set only by connectBtv2 and not cleared on disconnect. The receiver matches its address
     * against ACL-disconnect broadcasts.
     */
    BluetoothDevice device;
    ReaderController listener;
    BluetoothAdapter adapter;
    private Context context;
    private BroadcastReceiver receiver;

    private PipeSink btv4Session;
    private PipeSource btv4Connection;

    /**
     * Initializes instance
     *
     * @param context application's context
     * @param listener (ReaderController) to report events back to
     */
    protected BluetoothConnector(Context context, ReaderController listener) {
        this.context = context;
        this.listener = listener;
        // The platform returns null here on hardware without Bluetooth.
        this.adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Makes notification on BTV2 connection
     *
     * @param device BluetoothDevice to which connection was established
     * @param socket BluetoothSocket that represents connection
     */
    protected final void connectBtv2( BluetoothDevice device, BluetoothSocket socket ) {
        if ( this.state == BluetoothState.IDLE ) {
            this.state = BluetoothState.CONNECTED_BTV2;
            this.device = device;
            // After disconnectBtv2 the field still holds the old, already unregistered receiver,
            // so this call can throw. The empty catch lets the connection go ahead anyway.
            if (this.receiver != null) {
				try {
					this.context.unregisterReceiver(this.receiver);
				}catch(Exception e) {}
			}

	        	this.receiver = new BluetoothEventReceiver( this );

            // The same receiver is registered once per action with four filters. A single
            // unregisterReceiver call removes all four registrations.
            IntentFilter discoveryFilter = new IntentFilter( BluetoothDevice.ACTION_FOUND );
            this.context.registerReceiver( this.receiver, discoveryFilter );
            discoveryFilter = new IntentFilter( "android.bluetooth.adapter.action.DISCOVERY_FINISHED" );
            this.context.registerReceiver( this.receiver, discoveryFilter );
            discoveryFilter = new IntentFilter( "android.bluetooth.device.action.BOND_STATE_CHANGED" );
            this.context.registerReceiver( this.receiver, discoveryFilter );
            discoveryFilter = new IntentFilter( "android.bluetooth.device.action.ACL_DISCONNECTED" );
            this.context.registerReceiver( this.receiver, discoveryFilter );

            this.listener.onBtv2Connected( socket );
        } else {
            this.listener.reportError( ReaderError.ILLEGAL_STATE );
        }
    }

    /**
     * Makes notification on BTV2 disconnection
     */
    protected final void disconnectBtv2() {
        // Ignored unless a BTV2 link is active, so a repeated call or a call during BTV4 has no
        // effect.
        if ( this.state == BluetoothState.CONNECTED_BTV2 ) {
            this.state = BluetoothState.IDLE;
            if ( this.receiver != null ) {
                try {
                    this.context.unregisterReceiver( this.receiver );
                } catch ( Exception e ) {
                }
            }
            this.listener.onBtv2Disconnected();
        }
    }

    /**
     * Makes notification on BTV4 connection
     */
    protected final void connectBtv4(
            BluetoothGatt gatt,
            BluetoothGattCharacteristic txCharacteristic,
            PipeSource btv4Connection, Object session ) {
        // Unlike BTV2, no receiver is registered and device is left unchanged. The listener gets
        // the btv4Connection argument, not the field set by startBtv4.
        if ( this.state == BluetoothState.IDLE ) {
            this.state = BluetoothState.CONNECTED_BTV4;

            this.listener.onBtv4Connected( gatt, txCharacteristic, btv4Connection, session );
        } else {
            this.listener.reportError( ReaderError.ILLEGAL_STATE );
        }
    }

    /**
     * Makes notification on BTV4 disconnection
     */
    protected final void disconnectBtv4() {
        if ( this.state == BluetoothState.CONNECTED_BTV4 ) {
            this.state = BluetoothState.IDLE;

            this.listener.onBtv4Disconnected();
        }
    }

    protected final PipeSource startBtv4() {
        try {
            // The source wraps the sink just created. If either constructor throws, the failure is
            // reported below and null is returned, so callers must check for null.
            this.btv4Session = new PipeSink();
            this.btv4Connection = new PipeSource( this.btv4Session );

            return this.btv4Connection;
        } catch ( Exception e ) {
        }

        this.listener.reportError( ReaderError.FAIL_TO_START_BTV4 );

        return null;
    }
}
