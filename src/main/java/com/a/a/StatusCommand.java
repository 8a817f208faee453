/*
 * A command made of only a code and a subcode: its payload is the frame HexUtil.buildFrame makes
 * from those two bytes, and copies are new instances with the same values.
 */
package com.a.a;

final class StatusCommand extends Command {
    protected static final byte[] tagBytes = { -30, 43, 84, -32 };
    protected static final byte[] keyBytes2 = { -31, 65, -90, 27, -18, -4, 29, 23 };

    protected StatusCommand(byte code, byte subCode)
    {
        super(code, subCode);
    }

    @Override
    protected final byte[] getPayload()
    {
        return HexUtil.buildFrame(getCode(), getSubCode());
    }

    @Override
    protected final Command copyCommand()
    {
        return new StatusCommand(this.getCode(), this.getSubCode());
    }
}
