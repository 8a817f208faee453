/*
 * Input kinds, set and read through ReaderController's input mode accessors.
 */
package com.pos.driver;

public enum InputMode {
    AUDIO, BLUETOOTH
}
