package com.pos.reader;

/**
 * One EMV tag with its value, as hex text.
 */
public final class EmvRecord {
    public final String tag;
    public final String value;

    public EmvRecord(String tag, String value) {
        this.tag = tag;
        this.value = value;
    }
}
