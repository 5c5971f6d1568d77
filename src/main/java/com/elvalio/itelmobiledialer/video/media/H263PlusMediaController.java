package com.elvalio.itelmobiledialer.video.media;

import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

import java.net.SocketException;

/**
 * Receives H.263+ (H.263-1998) per RFC 4629: a two-byte payload header whose P bit stands for two
 * zero bytes of a start code, then an optional VRC byte and PLEN bytes of redundant picture
 * header, which are skipped.
 */
public class H263PlusMediaController extends MediaController {

	/** The dynamic RTP payload type the call's SDP gives H263-1998. */
	public static final int PAYLOAD_TYPE = 97;

	private static final byte[] ZEROS = new byte[2];

	public H263PlusMediaController(VideoPlayer player) throws SocketException {
		super(player);
	}

	@Override
	protected void depacketize(byte[] data, int start, int end) {
		int plen = ((data[start] & 0x01) << 5) | ((data[start + 1] & 0xF8) >> 3);
		int i = start + 2 + ((data[start] & 0x02) != 0 ? 1 : 0) + plen;
		if ((data[start] & 0x04) != 0) {
			append(ZEROS, 0, 2);
		}
		if (i < end) {
			append(data, i, end - i);
		}
	}
}
