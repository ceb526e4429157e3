/*
 * Writes the same fixed-width numbers, UTF-8 strings and unsigned LEB128 integers as BinaryFile,
 * but appends them to an OutputStream rather than at a file position. Numbers are turned into
 * bytes by the ByteConvert inside a 1024-byte scratch buffer shared by all writes, so one instance
 * must not be driven from two threads at once. writeValue picks the matching overload for a boxed
 * value.
 */
package com.fast.file;

import java.io.IOException;
import java.io.OutputStream;

public class BinaryWriter {
    OutputStream _out;
    /**
     * Scratch buffer reused by each numeric and single-byte write; only its first eight bytes are
     * ever filled.
     */
    byte[] _buf;
    ByteConvert _convert;

    public BinaryWriter(OutputStream out, ByteConvert convert) {
        this._out = out;
        this._buf = new byte[1024];
        this._convert = convert;
    }

    public void write(byte[] buff, int off, int len) throws IOException {
        _out.write(buff, off, len);
    }

    public void write(byte b) throws IOException {
        _buf[0] = b;
        write(_buf, 0, 1);
    }

    public void write(short s) throws IOException {
        _convert.toBytes(s, _buf, 0);
        write(_buf, 0, 2);
    }

    public void write(int i) throws IOException {
        _convert.toBytes(i, _buf, 0);
        write(_buf, 0, 4);
    }

    public void write(long l) throws IOException {
        _convert.toBytes(l, _buf, 0);
        write(_buf, 0, 8);
    }

    public void write(float f) throws IOException {
        _convert.toBytes(f, _buf, 0);
        write(_buf, 0, 4);
    }

    public void write(double d) throws IOException {
        _convert.toBytes(d, _buf, 0);
        write(_buf, 0, 8);
    }

    /**
     * No length prefix is written; callers that need one write it first, as Dict's pool does with
     * writeULeb128.
     */
    public void write(String str) throws IOException {
        byte[] buf = str.getBytes("UTF-8");
        write(buf, 0, buf.length);
    }

    /**
     * Dispatches on the boxed type. Null or any type not listed writes nothing. Strings go out as
     * bare UTF-8 bytes.
     */
    public void writeValue(Object v) throws IOException {
        if (v instanceof Byte) {
            write(((Byte) v).byteValue());
        } else if (v instanceof Short) {
            write(((Short) v).shortValue());
        } else if (v instanceof Integer) {
            write(((Integer) v).intValue());
        } else if (v instanceof Long) {
            write(((Long) v).longValue());
        } else if (v instanceof Float) {
            write(((Float) v).floatValue());
        } else if (v instanceof Double) {
            write(((Double) v).doubleValue());
        } else if (v instanceof String) {
            write(((String) v));
        }
    }

    /**
     * Same encoding as BinaryFile.writeULeb128, with the same limit: negative values keep only
     * seven bits; values of 2^28 and above take a fifth byte.
     */
    public void writeULeb128(int value) throws IOException {
        if (value >> 7 > 0) {
            write((byte) ((value & 0x7F) | 0x80));
            value >>= 7;
            if (value >> 7 > 0) {
                write((byte) ((value & 0x7F) | 0x80));
                value >>= 7;
                if (value >> 7 > 0) {
                    write((byte) ((value & 0x7F) | 0x80));
                    value >>= 7;
                    if (value >> 7 > 0) {
                        write((byte) ((value & 0x7F) | 0x80));
                        write((byte) (value >> 7));
                    } else {
                        write((byte) ((value & 0x7F)));
                    }
                } else {
                    write((byte) ((value & 0x7F)));
                }
            } else {
                write((byte) ((value & 0x7F)));
            }
        } else {
            write((byte) ((value & 0x7F)));
        }
    }
}
