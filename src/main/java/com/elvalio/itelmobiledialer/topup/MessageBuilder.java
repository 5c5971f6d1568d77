/*
 * Builds and reads binary messages made of a 4-byte header and type-length-value fields, held in a
 * fixed 8192-byte buffer. Bytes 0-1 hold the command id and bytes 2-3 hold the total length, both
 * big-endian. The length also serves as the write position for the next field. writeHeader must
 * run first so that appending starts at offset 4. Each add call appends one field and then
 * rewrites the length, and copyPayload trims a buffer to that length.
 */
package com.elvalio.itelmobiledialer.topup;

public class MessageBuilder {
    private final String tag = "CMessage";
    private byte[] buffer = new byte[8192];
    private int commandId = 0;
    private int fieldCount = 0;

    public MessageBuilder() {
    }

    public MessageBuilder(int messageId) {
        commandId = messageId;
        fieldCount = 0;
    }

    /**
     * Sets the length to 4, the header alone, so the first add call writes at offset 4.
     */
    public void writeHeader() {
        int pointer = 0;
        buffer[pointer++] = (byte) ((commandId >> 8) & 0xff);
        buffer[pointer++] = (byte) (commandId & 0xff);
        buffer[pointer++] = 0;
        buffer[pointer++] = 4;
    }

    public static int readType(byte[] buffer) {
        return readUnsignedShort(buffer, 0);
    }

    public static int readLength(byte[] buffer) {
        return readUnsignedShort(buffer, 2);
    }

    /**
     * Masking each byte with 0xff stops sign extension, so the result is 0-65535, e.g. bytes 0x01
     * 0x2C give 300.
     */
    public static int readUnsignedShort(byte[] buffer, int offset) {
        return ((buffer[offset] & 0xff) << 8) | ((buffer[offset + 1] & 0xff));
    }

    /**
     * The copy includes the header, because the stored length counts it.
     */
    public static byte[] copyPayload(byte[] buffer) {
        int length = readLength(buffer);

        byte[] payload = new byte[length];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = buffer[i];
        }
        return payload;
    }

    /**
     * Appends type, the char count and one byte per char, keeping only the low byte of each char;
     * a 3-char string adds 7 bytes.
     */
    public void addString(int type, String value) {
        int pointer = readLength(this.buffer);

        buffer[pointer++] = (byte) ((type >> 8) & 0xff);
        buffer[pointer++] = (byte) (type & 0xff);

        int length = value.length();

        // L value
        buffer[pointer++] = (byte) ((length >> 8) & 0xff);
        buffer[pointer++] = (byte) (length & 0xff);

        for (int i = 0; i < value.length(); ++i) {
            buffer[pointer++] = (byte) (value.charAt(i) & 0xff);
        }

        // Re-write total length
        this.buffer[2] = (byte) ((pointer >> 8) & 0xff);
        this.buffer[3] = (byte) (pointer & 0xff);
        fieldCount++;
    }

    /**
     * Always writes a 2-byte value, so only the low 16 bits of anInt are sent; after the header
     * the length goes from 4 to 10.
     */
    public void addInt(int type, int anInt) {
        int pointer = readLength(this.buffer);

        buffer[pointer++] = (byte) ((type >> 8) & 0xff);
        buffer[pointer++] = (byte) (type & 0xff);

        // L value
        buffer[pointer++] = 0;
        buffer[pointer++] = 2;

        // V value
        buffer[pointer++] = (byte) ((anInt >> 8) & 0xff);
        buffer[pointer++] = (byte) (anInt & 0xff);

        // Re-write total length
        this.buffer[2] = (byte) ((pointer >> 8) & 0xff);
        this.buffer[3] = (byte) (pointer & 0xff);
        fieldCount++;
    }

    public byte[] getBytes() {
        return buffer;
    }
}
