package com.a.a;

/**
 * Errors the library reports; the names equal com.pos.reader.ErrorCode's.
 */
enum ReaderError {
    COMM_ERROR,
    VOLUME_WARNING_NOT_ACCEPTED,
    CRC_ERROR,
    TIMEOUT
}
