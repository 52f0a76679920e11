package com.quasanor.VRSportSimple.util;

/**
 * Byte codec of the sensor's GATT packets. Multi-byte values are big-endian, like the fields the
 * sensor service reads itself.
 */
public class ByteUtil {

    public static byte[] intToBytes(int value) {
        return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
    }

    /**
     * Writes the 8 bytes of value into buffer from offset on.
     */
    public static void writeLong(byte[] buffer, int offset, long value) {
        for (int i = 0; i < 8; i++)
            buffer[offset + i] = (byte) (value >>> (8 * (7 - i)));
    }

    /**
     * Reads 8 bytes from offset on as a long.
     */
    public static long readLong(byte[] buffer, int offset) {
        long value = 0;
        for (int i = 0; i < 8; i++)
            value = (value << 8) | (buffer[offset + i] & 0xffL);
        return value;
    }

    /**
     * The bytes as hex pairs for the log, e.g. "01 07 02".
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            if (builder.length() > 0)
                builder.append(' ');
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }
}
