/*
 * A command for the audio reader that holds a code, subcode and data bytes and builds its audio
 * form on request.
 */
package com.a.a;

final class DataCommand extends Command {
    private final byte[] data;

    DataCommand(byte code, byte subCode, byte[] data) {
        super(code, subCode);
        // Null becomes empty data, giving a five-byte frame with length zero.
        this.data = data == null ? new byte[0] : data;
    }

    byte[] getData() {
        return this.data;
    }

    /**
     * The frame [code][subCode][len hi][len lo][data][checksum], as audio.
     */
    @Override
    protected byte[] getPayload() {
        // Encoded again on each call.
        return ToneDecoder.modulate(HexUtil.dataFrame(getCode(), getSubCode(), this.data));
    }

    @Override
    protected Command copyCommand() {
        return new DataCommand(getCode(), getSubCode(), this.data);
    }
}
