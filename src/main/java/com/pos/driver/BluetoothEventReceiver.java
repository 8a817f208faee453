/*
 * Handles the four broadcasts that BluetoothConnector.connectBtv2 registers, reading the
 * connector's state, adapter, device and listener fields directly. While the connector is scanning
 * for BTV2 devices, it restarts discovery each time a round finishes. When a bonding attempt ends,
 * whether it succeeds or fails, it wakes the shared lock. An ACL disconnect of the tracked device
 * is passed to the listener.
 */
package com.pos.driver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listens for Bluetooth events on Android and reports to listener
 */
final class BluetoothEventReceiver extends BroadcastReceiver {
    private BluetoothConnector manager;

    BluetoothEventReceiver(BluetoothConnector manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ( action.equals( BluetoothDevice.ACTION_FOUND ) ) {
            if ( this.manager.state != BluetoothState.SCANNING_BTV2 ) {
                return;
            }

            // found devices are not handled here
        } else if ( action.equals( BluetoothAdapter.ACTION_DISCOVERY_FINISHED ) ) {
            // Each discovery round ends on its own, so restarting here keeps scanning going until
            // the state leaves SCANNING_BTV2. Discovery is cancelled first if the adapter still
            // reports it as running.
            if ( this.manager.state == BluetoothState.SCANNING_BTV2 ) {
                if ( this.manager.adapter.isDiscovering() ) {
                    this.manager.adapter.cancelDiscovery();
                }
                this.manager.adapter.startDiscovery();
            }
        } else if ( action.equals( BluetoothDevice.ACTION_BOND_STATE_CHANGED ) ) {
            // Both extras default to -1 when absent. That value matches no bond constant, so no
            // notify happens.
            int previousBondState = intent.getIntExtra(
                    BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1 );

            int bondState = intent.getIntExtra(
                    BluetoothDevice.EXTRA_BOND_STATE, -1 );

            // Only the end of a bonding attempt counts: BONDING to BONDED, or BONDING to NONE.
            // notify requires the monitor to be held, hence the synchronized block.
            if ( previousBondState == BluetoothDevice.BOND_BONDING ) {
                if ( bondState == BluetoothDevice.BOND_BONDED ||
                        bondState == BluetoothDevice.BOND_NONE ) {
                    synchronized( BluetoothConnector.lock ) {
                        BluetoothConnector.lock.notify();
                    }
                }
            }
        } else if ( action.equals( BluetoothDevice.ACTION_ACL_DISCONNECTED ) ) {
            BluetoothDevice device = intent.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE );

            if ( this.manager.state == BluetoothState.CONNECTING_BTV2 ||
                    this.manager.state == BluetoothState.CONNECTED_BTV2 ) {
                // Broadcasts about other devices are dropped by comparing hardware addresses. A
                // null manager.device skips the forward entirely.
                if ( this.manager.device != null && device.getAddress().equals( this.manager.device.getAddress() ) ) {
                    this.manager.listener.onAclDisconnected();
                }
            }
        }
    }
}
