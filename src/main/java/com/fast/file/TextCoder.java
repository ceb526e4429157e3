/*
 * Scrambles bytes with a key and undoes it: each byte is XORed with the key byte at its index
 * modulo the key length and moved to a pseudo-random position. Both methods seed Random with
 * Arrays.hashCode of the key and draw from the same shrinking index list, so decode replays
 * encode's positions.
 */
package com.fast.file;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class TextCoder {
    public static byte[] encode(byte[] bytes, byte[] keys) {

        byte[] buff = new byte[bytes.length];

        int code = Arrays.hashCode(keys);

        Random random = new Random(code);

        List<Integer> indexes = new LinkedList<>();

        for (int i = 0; i < bytes.length; i++) {
            indexes.add(i);
        }

        for (int i = 0; i < bytes.length; i++) {
            // Taking the remainder before abs keeps the result in 0..size-1, even for
            // Integer.MIN_VALUE; each drawn slot is removed so no position repeats. A non-empty
            // input with an empty key throws ArithmeticException at the modulo.
            int index = Math.abs(random.nextInt() % indexes.size());
            Integer remove = indexes.remove(index);
            buff[remove] = (byte) (bytes[i] ^ keys[i % keys.length]);
        }
        return buff;
    }

    public static byte[] decode(byte[] bytes, byte[] keys) {
        byte[] buff = new byte[bytes.length];

        int code = Arrays.hashCode(keys);

        Random random = new Random(code);

        List<Integer> indexes = new LinkedList<>();

        for (int i = 0; i < bytes.length; i++) {
            indexes.add(i);
        }

        for (int i = 0; i < bytes.length; i++) {
            int index = Math.abs(random.nextInt() % indexes.size());
            Integer remove = indexes.remove(index);
            // remove is where encode placed byte i, and XOR with the same key byte restores it.
            buff[i] = (byte) (bytes[remove] ^ keys[i % keys.length]);
        }

        return buff;
    }
}
