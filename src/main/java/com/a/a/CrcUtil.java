package com.a.a;

/**
 * The frame checksum: the XOR of the bytes.
 */
public final class CrcUtil {
    public static byte calculate(byte[] data) {
        byte crc = 0;
        for (byte b : data) {
            crc ^= b;
        }
        return crc;
    }
}
