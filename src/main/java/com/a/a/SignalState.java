package com.a.a;

/**
 * Where ToneDecoder stands in a frame.
 */
public enum SignalState {
    SILENCE,
    PREAMBLE,
    DATA
}
