/*
 * Only the first length bytes of data are valid. Appends grow data to at least double its size,
 * and every read (search, copy out, toString) looks at those bytes alone. Header values are copied
 * into a ByteArray the caller passes, and forward drops consumed bytes from the front.
 */
package com.elvalio.itelmobiledialer.util;

import java.io.Serializable;
import java.nio.charset.Charset;

/**
 * A growable byte buffer for SIP text. Header values are read "up to \r", the line end of every
 * header. Text goes in and out as UTF-8; length is the number of bytes held.
 */
public class ByteArray implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Public, but it must stay within the size of data, which only this class can see.
     */
    public int length;
    private byte[] data;

    public ByteArray() {
        this(256);
    }

    public ByteArray(int capacity) {
        // At least 16 bytes, so even ByteArray(0) has room.
        data = new byte[Math.max(capacity, 16)];
    }

    public ByteArray(String text) {
        this(16);
        append(text);
    }

    public ByteArray(ByteArray other) {
        this(other.length);
        copy(other);
    }

    public ByteArray(byte[] bytes, int count) {
        this(count);
        append(bytes, 0, count);
    }

    public void reset() {
        length = 0;
    }

    public boolean isEmpty() {
        return length == 0;
    }

    public void copy(ByteArray other) {
        length = 0;
        append(other.data, 0, other.length);
    }

    public ByteArray append(String text) {
        byte[] bytes = text.getBytes(UTF8);
        append(bytes, 0, bytes.length);
        return this;
    }

    /**
     * Appends the first count bytes of other; nothing when count is negative, all of it when count
     * is longer.
     */
    public ByteArray append(ByteArray other, int count) {
        if (count > 0) append(other.data, 0, Math.min(count, other.length));
        return this;
    }

    private void append(byte[] bytes, int offset, int count) {
        if (length + count > data.length) {
            // Takes doubling or the exact need, whichever is larger. For example, 16 bytes full
            // plus an append of 40 gives max(32, 56) = 56, so one growth always fits.
            byte[] grown = new byte[Math.max(data.length * 2, length + count)];
            System.arraycopy(data, 0, grown, 0, length);
            data = grown;
        }
        System.arraycopy(bytes, offset, data, length, count);
        length += count;
    }

    /**
     * Index of the first occurrence of the text, or -1.
     */
    public int iTelStrstr(String text) {
        return indexOf(text.getBytes(UTF8));
    }

    private int indexOf(byte[] key) {
        // A plain scan over the valid bytes only. An empty key matches at 0.
        for (int i = 0; i + key.length <= length; i++) {
            int j = 0;
            while (j < key.length && data[i + j] == key[j]) j++;
            if (j == key.length) return i;
        }
        return -1;
    }

    /**
     * Drops the first n bytes.
     */
    public void forward(int n) {
        // n is clamped to 0..length, so forward(-1) does nothing and a too-large n empties the
        // buffer.
        n = Math.max(0, Math.min(n, length));
        System.arraycopy(data, n, data, 0, length - n);
        length -= n;
    }

    /**
     * Appends to out what follows the key, up to the next '\r' or the end, at most max bytes.
     * Returns false, appending nothing, when the key is absent.
     */
    public boolean getStrValueUptoSlashR(String key, ByteArray out, int max) {
        byte[] k = key.getBytes(UTF8);
        int start = indexOf(k);
        if (start < 0) return false;
        copyUptoSlashR(start + k.length, out, max);
        return true;
    }

    /**
     * Like getStrValueUptoSlashR, but the copy starts with the key itself.
     */
    public boolean getStrUptoSlashR(String key, ByteArray out, int max) {
        int start = iTelStrstr(key);
        if (start < 0) return false;
        copyUptoSlashR(start, out, max);
        return true;
    }

    private void copyUptoSlashR(int start, ByteArray out, int max) {
        int end = start;
        while (end < length && data[end] != '\r' && end - start < max) end++;
        out.append(data, start, end - start);
    }

    public byte[] getBytes() {
        byte[] bytes = new byte[length];
        System.arraycopy(data, 0, bytes, 0, length);
        return bytes;
    }

    @Override
    public String toString() {
        // A UTF-8 sequence cut by max or forward decodes to a replacement character.
        return new String(data, 0, length, UTF8);
    }
}
