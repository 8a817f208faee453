/*
 * Base for reader commands: a code and subcode that subclasses turn into an audio payload through
 * getPayload and duplicate through copyCommand. clone delegates to copyCommand, so it works
 * without Cloneable, and callers get an independent instance whose subcode can be changed.
 */
package com.a.a;

abstract class Command {
    protected static final byte[] keyBytes = { 122, 79, -127, -26, -7, 73, -120, 77 };
    protected static final byte[] seedBytes = { 6, -40, -119, -67 };

    private byte code;
    private byte subCode;

    protected Command(byte code, byte subCode)
    {
        this.code = code;
        this.subCode = subCode;
    }

    protected final byte getCode()
    {
        return this.code;
    }

    protected final byte getSubCode()
    {
        return this.subCode;
    }

    protected final void setSubCode(byte val)
    {
        this.subCode = val;
    }

    protected abstract byte[] getPayload();

    protected abstract Command copyCommand();

    @Override
    protected Object clone()
    {
        return this.copyCommand();
    }
}
