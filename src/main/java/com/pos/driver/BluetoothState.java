package com.pos.driver;

/**
 * Defines Bluetooth states of BT Connector
 */
enum BluetoothState {
    /**
     * Connect methods require IDLE; each disconnect resets only its own connected state.
     */
    IDLE,
    SCANNING_BTV2,
    CONNECTING_BTV2,
    CONNECTED_BTV2,
    SCANNING_BTV4,
    CONNECTING_BTV4,
    CONNECTED_BTV4
}
