/*
 * Reads fixed-size numbers and unsigned LEB128 integers from a stream. Multi-byte numbers are
 * decoded with the ByteConvert given at construction, so they match the order they were written
 * in. Each fixed-size read first pulls exactly its width into one reused buffer through fill.
 */
package com.fast.file;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream twin of BinaryFile's read side: the same byte-order converter and LEB128 layout
 * that BinaryWriter writes.
 */
public class BinaryReader {
    private final DataInputStream _in;
    /**
     * Sized for the widest value, a long or double; every read overwrites it, so one reader should
     * not be shared between threads.
     */
    private final byte[] _buf = new byte[8];
    private final ByteConvert _convert;

    public BinaryReader(InputStream in, ByteConvert convert) {
        _in = new DataInputStream(in);
        _convert = convert;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return _in.read(b, off, len);
    }

    private byte[] fill(int len) throws IOException {
        // readFully throws EOFException if the stream ends early, so the converter never sees a
        // partial value; read above may instead return fewer bytes.
        _in.readFully(_buf, 0, len);
        return _buf;
    }

    public byte readByte() throws IOException {
        return _in.readByte();
    }

    public short readShort() throws IOException {
        return _convert.toShort(fill(2), 0);
    }

    public int readInt() throws IOException {
        return _convert.toInt(fill(4), 0);
    }

    public long readLong() throws IOException {
        return _convert.toLong(fill(8), 0);
    }

    public float readFloat() throws IOException {
        return _convert.toFloat(fill(4), 0);
    }

    public double readDouble() throws IOException {
        return _convert.toDouble(fill(8), 0);
    }

    /**
     * Unsigned LEB128: seven bits a byte, low group first, at most five bytes.
     */
    public int readULeb128() throws IOException {
        int value = 0;
        // Bytes 0xAC 0x02 decode to 44, then 2 << 7 = 256, giving 300; the loop ends after the
        // fifth byte (shift 28) even if that byte's high bit is set.
        for (int shift = 0; shift <= 28; shift += 7) {
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                break;
            }
        }
        return value;
    }
}
