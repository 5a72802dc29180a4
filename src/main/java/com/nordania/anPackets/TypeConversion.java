/*
 * Converts numbers to and from little-endian bytes at an offset in a packet data array. Wider
 * reads are built from narrower ones, and writes split down to int16ToBytes. Floats and doubles go
 * through their IEEE bit patterns.
 */
package com.nordania.anPackets;

/** Little-endian readers and writers for packet data. */
public class TypeConversion
{
    public static long bytesToUInt32(byte[] data, int offset)
    {
        // The long mask keeps bit 31 as magnitude, so bytes FF FF FF FF read as 4294967295 rather
        // than -1.
        return bytesToInt32(data, offset) & 0xffffffffL;
    }

    public static int bytesToInt32(byte[] data, int offset)
    {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8) | ((data[offset + 2] & 0xff) << 16) | ((data[offset + 3] & 0xff) << 24);
    }

    public static int bytesToUInt16(byte[] data, int offset)
    {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    public static int bytesToInt16(byte[] data, int offset)
    {
        // The short cast sign-extends, so bytes FF FF read as -1.
        return (short) bytesToUInt16(data, offset);
    }

    public static long bytesToInt64(byte[] data, int offset)
    {
        // The low half is read unsigned; a signed read with bit 31 set would sign-extend and wipe
        // the high 32 bits in the OR.
        return bytesToUInt32(data, offset) | ((long) bytesToInt32(data, offset + 4) << 32);
    }

    public static float bytesToFloat(byte[] data, int offset)
    {
        return Float.intBitsToFloat(bytesToInt32(data, offset));
    }

    public static double bytesToDouble(byte[] data, int offset)
    {
        return Double.longBitsToDouble(bytesToInt64(data, offset));
    }

    public static void int16ToBytes(byte[] data, int offset, int value)
    {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
    }

    public static void int32ToBytes(byte[] data, int offset, int value)
    {
        int16ToBytes(data, offset, value);
        // Shifting by 16 passes the upper half on, and int16ToBytes keeps only its low two bytes.
        int16ToBytes(data, offset + 2, value >> 16);
    }

    public static void uint32ToBytes(byte[] data, int offset, long value)
    {
        // Only the low 32 bits of value are written.
        int32ToBytes(data, offset, (int) value);
    }

    public static void int64ToBytes(byte[] data, int offset, long value)
    {
        int32ToBytes(data, offset, (int) value);
        int32ToBytes(data, offset + 4, (int) (value >> 32));
    }

    public static void floatToBytes(byte[] data, int offset, float value)
    {
        int32ToBytes(data, offset, Float.floatToIntBits(value));
    }

    public static void doubleToBytes(byte[] data, int offset, double value)
    {
        int64ToBytes(data, offset, Double.doubleToLongBits(value));
    }
}
