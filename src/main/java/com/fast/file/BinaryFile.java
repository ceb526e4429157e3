/*
 * Reads and writes fixed-width numbers, UTF-8 strings and LEB128 variable-length integers at the
 * current position of a RandomAccessFile. Multi-byte numbers are converted by a ByteConvert. Every
 * fixed-width read or write goes through one 1024-byte scratch buffer owned by the instance. Each
 * typed read raises IOException as soon as fewer bytes arrive than the value needs. seek moves the
 * single position that reads and writes share.
 */
package com.fast.file;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 二进制文件操作
 */
public class BinaryFile {

    private RandomAccessFile _stream;
    /**
     * Scratch space reused by the typed reads and writes, so its contents only hold until the next
     * call and one instance must not be used from two threads at once; readString can take at most
     * its 1024 bytes.
     */
    private byte[] _buf;
    /**
     * Converts between the scratch bytes and shorts, ints, longs, floats and doubles in both
     * directions.
     */
    private ByteConvert _convert;

    public BinaryFile(RandomAccessFile stream, ByteConvert convert) {
        this._stream = stream;
        this._buf = new byte[1024];
        this._convert = convert;
    }

    public void seek(long pos) throws IOException {
        _stream.seek(pos);
    }

    public void close() throws IOException {
        _stream.close();
    }

    /**
     * Passes straight to the file and may return fewer than len bytes, or -1 at end; the typed
     * readers below treat any short count as end of stream.
     */
    public int read(byte[] cbuf, int off, int len) throws IOException {
        return _stream.read(cbuf, off, len);
    }

    public byte readByte() throws IOException {
        // RandomAccessFile.read returns 0-255 or -1, so -1 can only mean end of file and is
        // reported as an exception rather than returned as byte 0xFF.
        int res = _stream.read();
        if (res == -1) {
            throw new IOException("stream is end");
        }
        return (byte) res;
    }

    public int readInt() throws IOException {
        // A single read with no retry: a partial read is reported like end of file, and the file
        // position has still moved past the bytes consumed.
        int len = read(_buf, 0, 4);
        if (len != 4) {
            throw new IOException("stream is end");
        }
        return _convert.toInt(_buf, 0);
    }

    public long readLong() throws IOException {
        int len = read(_buf, 0, 8);
        if (len != 8) {
            throw new IOException("stream is end");
        }
        return _convert.toLong(_buf, 0);
    }

    public short readShort() throws IOException {
        int len = read(_buf, 0, 2);
        if (len != 2) {
            throw new IOException("stream is end");
        }
        return _convert.toShort(_buf, 0);
    }

    public float readFloat() throws IOException {
        int len = read(_buf, 0, 4);
        if (len != 4) {
            throw new IOException("stream is end");
        }
        return _convert.toFloat(_buf, 0);
    }

    public double readDouble() throws IOException {
        int len = read(_buf, 0, 8);
        if (len != 8) {
            throw new IOException("stream is end");
        }
        return _convert.toDouble(_buf, 0);
    }

    public String readString(int strlen) throws IOException {
        // strlen counts bytes, not characters; charset names are matched without regard to case,
        // so "Utf-8" selects UTF-8.
        int len = read(_buf, 0, strlen);
        if (len != strlen) {
            throw new IOException("stream is end");
        }
        return new String(_buf, 0, len, "Utf-8");
    }

    public byte read() throws IOException {
        int len = read(_buf, 0, 1);
        if (len != 1) {
            throw new IOException("stream is end");
        }
        return _buf[0];
    }

    /**
     * Pairs with writeULeb128p1, which stores the int plus one, so a stored 0 reads back as -1.
     */
    public int readULeb128p1() throws IOException {
        return readULeb128() - 1;
    }

    /**
     * Unsigned LEB128: seven payload bits per byte, lowest group first, top bit set on every byte
     * but the last. It reads at most five bytes. The fifth is taken without checking its top bit,
     * and its bits above the fourth shift past the int. Example: 0xE5 0x8E 0x26 gives 101 + (14 <<
     * 7) + (38 << 14) = 624485.
     */
    public int readULeb128() throws IOException {
        int value = 0;
        byte b = readByte();
        value |= (b & 0x7F);
        // (b & 0xFF) turns the signed byte into 0-255, so > 0x7F tests the continuation bit.
        if ((b & 0xFF) > 0x7F) {
            b = readByte();
            value |= ((b & 0x7F) << 7);
            if ((b & 0xFF) > 0x7F) {
                b = readByte();
                value |= ((b & 0x7F) << 14);
                if ((b & 0xFF) > 0x7F) {
                    b = readByte();
                    value |= ((b & 0x7F) << 21);
                    if ((b & 0xFF) > 0x7F) {
                        b = readByte();
                        value |= ((b & 0x7F) << 28);
                    }
                }
            }
        }
        return value;
    }

    /**
     * Signed LEB128 of up to five bytes, collecting groups the same way as readULeb128.
     */
    public int readSLeb128() throws IOException {
        int value = 0;
        byte b = readByte();
        // Sign-extends the 7-bit group, so a single byte 0x7F gives -1. Once a second byte is
        // read, the mask on the next line drops that extension, and the value is sign-extended
        // again from the top bit of the last byte read.
        value |= (b << 25) >> 25;
        if ((b & 0xFF) > 0x7F) {
            b = readByte();
            value = (value & 0x7F)
                    | ((b & 0x7F) << 7);
            // Each else below ends the number and sign-extends from the top bit of the last group
            // (bit 13, 20 or 27) by shifting out 18, 11 or 4 bits. Example: 0x80 0x7F gives
            // 0x3F80, and (0x3F80 << 18) >> 18 is -128. With five bytes, the shift by 28 already
            // places the sign in bit 31.
            if ((b & 0xFF) > 0x7F) {
                b = readByte();
                value |= ((b & 0x7F) << 14);
                if ((b & 0xFF) > 0x7F) {
                    b = readByte();
                    value |= ((b & 0x7F) << 21);
                    if ((b & 0xFF) > 0x7F) {
                        b = readByte();
                        value |= ((b & 0x7F) << 28);
                    } else
                        value = (value << 4) >> 4;
                } else
                    value = (value << 11) >> 11;
            } else
                value = (value << 18) >> 18;
        }
        return value;
    }

    /**
     * Same signed LEB128 decode as readSLeb128, but each byte is masked to 0-255 first so the
     * continuation test is a plain <= 0x7f. A single byte 0x40 gives (0x40 << 25) >> 25 = -64. The
     * fifth byte is shifted by 28 unmasked, so only its low four bits survive.
     */
    public int readSignedLeb128() throws IOException {
        int result = readByte() & 0xff;

        if (result <= 0x7f) {
            result = (result << 25) >> 25;
        } else {
            int cur = readByte() & 0xff;
            result = (result & 0x7f) | ((cur & 0x7f) << 7);
            if (cur <= 0x7f) {
                result = (result << 18) >> 18;
            } else {
                cur = readByte() & 0xff;
                result |= (cur & 0x7f) << 14;
                if (cur <= 0x7f) {
                    result = (result << 11) >> 11;
                } else {
                    cur = readByte() & 0xff;
                    result |= (cur & 0x7f) << 21;
                    if (cur <= 0x7f) {
                        result = (result << 4) >> 4;
                    } else {
                        cur = readByte() & 0xff;
                        result |= cur << 28;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Writes at the current file position, overwriting bytes already there and extending the file
     * when past its end.
     */
    public void write(byte[] buff, int off, int len) throws IOException {
        _stream.write(buff, off, len);
    }

    public void write(byte b) throws IOException {
        _buf[0] = b;
        write(_buf, 0, 1);
    }

    public void write(short s) throws IOException {
        // ByteConvert fills the first two scratch bytes; the int, long, float and double writes
        // follow the same pattern with 4 or 8 bytes.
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
     * Writes the UTF-8 bytes with no length prefix, so a reader must get the byte count elsewhere,
     * as readString takes it as an argument.
     */
    public void write(String str) throws IOException {
        byte[] buf = str.getBytes("UTF-8");
        write(buf, 0, buf.length);
    }

    /**
     * Adding one lets -1 encode as 0 in a single byte.
     */
    public void writeULeb128p1(int value) throws IOException {
        writeULeb128(value + 1);
    }

    /**
     * Emits seven bits per byte, low group first, with 0x80 set on all but the last: 300 becomes
     * 0xAC then 0x02. The > 0 test follows the arithmetic shift, so a negative value writes one
     * byte holding only its low seven bits.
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
                        // The fourth byte holds bits 21-27; the fifth holds bits 28-31.
                        write((byte) ((value & 0x7F) | 0x80));
                        write((byte) (value >> 7));
                    } else {
                        write((byte) (value & 0x7F));
                    }
                } else {
                    write((byte) (value & 0x7F));
                }
            } else {
                write((byte) (value & 0x7F));
            }
        } else {
            write((byte) (value & 0x7F));
        }
    }
}
