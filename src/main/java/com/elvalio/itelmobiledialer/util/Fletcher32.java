/*
 * Computes a Fletcher-32 style checksum over bytes through the java.util.zip.Checksum interface,
 * keeping two running sums that both start at 0xffff. Bytes passed to any update method are added
 * in processBytes, and getValue folds both sums to 16 bits and packs sum2 above sum1. For the
 * single byte 0x01 the result is 0x00010001.
 */
package com.elvalio.itelmobiledialer.util;

import java.util.zip.Checksum;

public class Fletcher32 implements Checksum {

	private int sum1 = 0xffff;
	private int sum2 = 0xffff;

	private static byte[] toBytes(int a) {
		byte[] array = new byte[4];
		array[0] = (byte) (a >>> 24);
		array[1] = (byte) (a >>> 16);
		array[2] = (byte) (a >>> 8);
		array[3] = (byte) (a);
		return array;
	}

	@Override
	public void update(int b) {
		// Feeds all four bytes of the int, most significant first.
		updateBytes(toBytes(b));
	}

	@Override
	public void update(byte[] buffer, int offset, int count) {
		if (buffer == null) {
			throw new NullPointerException();
		}
		// The check is written as offset > length - count so it cannot overflow the way offset +
		// count could.
		if (offset < 0 || count < 0 || offset > buffer.length - count) {
			throw new ArrayIndexOutOfBoundsException();
		}
		processBytes(buffer, offset, count);
	}

	public void updateBytes(byte[] buffer) {
		update(buffer, 0, buffer.length);
	}

	@Override
	public void reset() {
		this.sum1 = 0xffff;
		this.sum2 = 0xffff;
	}

	@Override
	public long getValue() {
		this.sum1 = (this.sum1 & 0xffff) + (this.sum1 >> 16);
		this.sum2 = (this.sum2 & 0xffff) + (this.sum2 >> 16);
		return (this.sum2 << 16 | this.sum1) & 0xffffffffL;
	}

	private void processBytes(byte[] buffer, int i, int len) {
		int tlen;
		int length = len;

		// sums are folded back to 16 bits after every block of at most 360 bytes
		while (length > 0) {
			tlen = (length > 360 ? 360 : length);
			length -= tlen;
			do {
				sum1 += buffer[i++] & 0xff;
				sum2 += sum1;
			} while (--tlen > 0);
			sum1 = (sum1 & 0xffff) + (sum1 >> 16);
			sum2 = (sum2 & 0xffff) + (sum2 >> 16);
		}
	}
}
