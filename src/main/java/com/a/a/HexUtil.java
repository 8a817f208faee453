/*
 * Formats bytes as hex text and builds the reader's two frame kinds, each ending in the XOR
 * checksum from CrcUtil.
 */
package com.a.a;

public final class HexUtil {
    public static String bytesToHex(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            text.append(byteToHex(b));
        }
        return text.toString();
    }

    static String byteToHex(byte b) {
        // The mask keeps a negative byte from sign-extending, so -1 prints as FF.
        return String.format("%02X", b & 0xFF);
    }

    /**
     * The status frame [0xF1][code][subCode][checksum], as audio.
     */
    static byte[] buildFrame(byte code, byte subCode) {
        byte[] frame = { (byte) 0xF1, code, subCode, 0 };
        // The checksum covers the first three bytes; for code 0x10 and subCode 0x00 it is
        // 0xF1^0x10 = 0xE1.
        frame[3] = CrcUtil.calculate(new byte[] { frame[0], code, subCode });
        return ToneDecoder.modulate(frame);
    }

    /**
     * The data frame [code][subCode][len hi][len lo][data][checksum].
     */
    public static byte[] dataFrame(byte code, byte subCode, byte[] data) {
        byte[] frame = new byte[data.length + 5];
        frame[0] = code;
        frame[1] = subCode;
        // The length is two bytes, high first; data over 65535 bytes keeps only the low 16 bits.
        frame[2] = (byte) (data.length >> 8);
        frame[3] = (byte) data.length;
        System.arraycopy(data, 0, frame, 4, data.length);
        frame[frame.length - 1] = CrcUtil.calculate(java.util.Arrays.copyOf(frame, frame.length - 1));
        return frame;
    }
}
