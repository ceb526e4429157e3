/*
 * Converts the Java number types to and from bytes at an offset in a caller's array, using one
 * byte order per instance; the private constructor leaves Small as the only instance. Each call
 * wraps the array in a fresh ByteBuffer, so puts write straight into the caller's array and no
 * state is kept between calls.
 */
package com.fast.file;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Turns numbers into bytes and back in one byte order; Small keeps the low byte first.
 */
public class ByteConvert {

    public static final ByteConvert Small = new ByteConvert(ByteOrder.LITTLE_ENDIAN);

    private final ByteOrder _order;

    private ByteConvert(ByteOrder order) {
        _order = order;
    }

    private ByteBuffer wrap(byte[] buf, int off) {
        // Positioning at off makes the get or put start there; if fewer bytes than the value's
        // width follow off, ByteBuffer throws an underflow or overflow exception.
        return ByteBuffer.wrap(buf).order(_order).position(off);
    }

    public short toShort(byte[] buf, int off) {
        return wrap(buf, off).getShort();
    }

    public int toInt(byte[] buf, int off) {
        return wrap(buf, off).getInt();
    }

    public long toLong(byte[] buf, int off) {
        return wrap(buf, off).getLong();
    }

    public float toFloat(byte[] buf, int off) {
        return wrap(buf, off).getFloat();
    }

    public double toDouble(byte[] buf, int off) {
        return wrap(buf, off).getDouble();
    }

    public void toBytes(short value, byte[] buf, int off) {
        wrap(buf, off).putShort(value);
    }

    /**
     * With Small, writing 1 at offset 0 stores 01 00 00 00.
     */
    public void toBytes(int value, byte[] buf, int off) {
        wrap(buf, off).putInt(value);
    }

    public void toBytes(long value, byte[] buf, int off) {
        wrap(buf, off).putLong(value);
    }

    public void toBytes(float value, byte[] buf, int off) {
        wrap(buf, off).putFloat(value);
    }

    public void toBytes(double value, byte[] buf, int off) {
        wrap(buf, off).putDouble(value);
    }
}
