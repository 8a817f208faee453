package com.a.a;

/**
 * Where ToneDecoder stands in a frame.
 */
enum SignalState {
    SILENCE,
    PREAMBLE,
    DATA
}
