/*
 * Has no constants, so onRawPacket's type argument can only be null.
 */
package com.pos.reader;

public enum RawPacketType {
    ;
}
