package com.elvalio.itelmobiledialer.video.media;

import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

import java.net.SocketException;

/**
 * Receives H.263 per RFC 2190 (payload type 34). The payload header is 4 bytes in mode A, 8 in
 * mode B and 12 in mode C. A packet that starts with SBIT bits to skip shares its first byte with
 * the last byte of the packet before, whose EBIT bits were left empty.
 */
public class H263MediaController extends MediaController {

	public H263MediaController(VideoPlayer player) throws SocketException {
		super(player);
	}

	@Override
	protected void depacketize(byte[] data, int start, int end) {
		int i = start + ((data[start] & 0x80) == 0 ? 4 : (data[start] & 0x40) == 0 ? 8 : 12);
		int sbit = (data[start] >> 3) & 0x07;
		if (sbit != 0 && frameLength > 0 && i < end) {
			frame[frameLength - 1] |= data[i] & (0xFF >> sbit);
			i++;
		}
		if (i < end) {
			append(data, i, end - i);
		}
	}
}
