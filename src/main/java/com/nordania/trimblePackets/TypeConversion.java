/*
 * Converts between Java integers and big-endian bytes written in place in the caller's array. The
 * 32-bit reader returns an unsigned value as a long, and the 32-bit writer is two 16-bit writes,
 * high half first.
 */
package com.nordania.trimblePackets;

/** Big-endian readers and writers for Trimble packet data. */
public class TypeConversion
{
    public static long bytesToUInt32(byte[] data, int offset)
    {
        // The first byte is masked with 0xffL so its shift is done in long. As an int shift, a top
        // byte of 0x80 or more would make the result negative, so FF FF FF FF reads as 4294967295
        // and not -1.
        return ((data[offset] & 0xffL) << 24) | ((data[offset + 1] & 0xff) << 16) | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    public static void int16ToBytes(byte[] data, int offset, int value)
    {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    public static void int32ToBytes(byte[] data, int offset, int value)
    {
        int16ToBytes(data, offset, value >> 16);
        int16ToBytes(data, offset + 2, value);
    }
}
