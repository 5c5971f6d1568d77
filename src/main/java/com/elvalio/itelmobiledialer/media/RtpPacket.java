/*
 * Holds one RTP packet in a byte buffer, used both ways: received packets are copied in and read
 * with parse, while sent packets are built with setHeader and then append. start and end mark the
 * packet's audio relative to offset, and MediaCodec replaces the parsed sequence with the extended
 * one through setSequence.
 */
package com.elvalio.itelmobiledialer.media;

import java.io.Serializable;

/**
 * One RTP packet in its own buffer. getPayload() is the whole buffer; the packet starts at
 * getOffset(), and its audio lies from getStart() to getEnd() counted from there. The sequence is
 * the extended one (cycles of 65536 added), so it never goes negative or wraps.
 */
public class RtpPacket implements Serializable {

	private static final long serialVersionUID = 2215413447209341766L;
	private byte[] payload;
	private int offset;
	private int start;
	private int end;
	private int sequence;

	public RtpPacket(int pktLen) {
		payload = new byte[pktLen];
	}

	/**
	 * Reads the header of a received packet of length bytes at offset. start skips the fixed
	 * header, the CSRC list and any extension; end drops any padding. False when it is no RTP
	 * version 2 packet.
	 */
	public boolean parse(int offset, int length) {
		this.offset = offset;
		byte[] b = payload;
		// The top two bits of byte 0 are the version; 0x80 under mask 0xC0 means version 2.
		if (length < 12 || (b[offset] & 0xC0) != 0x80) {
			return false;
		}
		// The low four bits count 4-byte CSRC entries: 2 CSRCs give start 20.
		start = 12 + 4 * (b[offset] & 0x0F);
		if ((b[offset] & 0x10) != 0 && start + 4 <= length) {
			// The extension's 16-bit length, in 4-byte words, sits 2 bytes into its header: length
			// 1 moves start by 8.
			start += 4 + 4 * (((b[offset + start + 2] & 0xFF) << 8) | (b[offset + start + 3] & 0xFF));
		}
		end = length;
		if ((b[offset] & 0x20) != 0) {
			// With the padding bit set, the last byte tells how many bytes to drop from the end.
			end -= b[offset + length - 1] & 0xFF;
		}
		sequence = ((b[offset + 2] & 0xFF) << 8) | (b[offset + 3] & 0xFF);
		// False when the headers run past the end, for example through padding too large for the
		// packet.
		return start <= end;
	}

	/**
	 * Writes a 12-byte header at the start of the buffer, leaving the packet empty after it.
	 */
	public void setHeader(int payloadType, int sequence, long timestamp, int ssrc) {
		byte[] b = payload;
		b[0] = (byte) 0x80;
		b[1] = (byte) payloadType;
		// Only the low 16 bits of the sequence go on the wire.
		b[2] = (byte) (sequence >> 8);
		b[3] = (byte) sequence;
		for (int i = 0; i < 4; i++) {
			b[4 + i] = (byte) (timestamp >> (24 - 8 * i));
			b[8 + i] = (byte) (ssrc >> (24 - 8 * i));
		}
		this.sequence = sequence;
		offset = 0;
		start = end = 12;
	}

	/**
	 * Appends length bytes of data to the packet.
	 */
	public void append(byte[] data, int length) {
		// Nothing checks room: appending past the buffer's size throws an
		// IndexOutOfBoundsException, so the constructor's length must cover the header and every
		// append.
		System.arraycopy(data, 0, payload, offset + end, length);
		end += length;
	}

	public int getPayloadType() {
		// 0x7F drops the marker bit.
		return payload[offset + 1] & 0x7F;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public int getOffset() {
		return offset;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public byte[] getPayload() {
		return payload;
	}
}
