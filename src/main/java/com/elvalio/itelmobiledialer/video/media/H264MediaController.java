package com.elvalio.itelmobiledialer.video.media;

import com.elvalio.itelmobiledialer.video.encoding.H264ParameterSets;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

import java.net.SocketException;

/**
 * Receives H.264 per RFC 6184: single NAL unit packets, STAP-A and FU-A, put back together as an
 * Annex B access unit (each NAL unit after a start code).
 */
public class H264MediaController extends MediaController {

	/** The dynamic RTP payload type the call's SDP gives H.264. */
	public static final int PAYLOAD_TYPE = 96;

	public H264MediaController(VideoPlayer player) throws SocketException {
		super(player);
	}

	@Override
	protected void depacketize(byte[] data, int start, int end) {
		int type = data[start] & 0x1F;
		if (type == 24) {
			// STAP-A: each NAL unit after its 16-bit size
			for (int i = start + 1; i + 2 < end; ) {
				int size = ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
				i += 2;
				size = Math.min(size, end - i);
				append(H264ParameterSets.START_CODE, 0, 4);
				append(data, i, size);
				i += size;
			}
		} else if (type == 28) {
			// FU-A: the start fragment brings back the NAL header from the indicator's F and NRI
			// bits and the FU header's type.
			if ((data[start + 1] & 0x80) != 0) {
				append(H264ParameterSets.START_CODE, 0, 4);
				byte[] header = {(byte) ((data[start] & 0xE0) | (data[start + 1] & 0x1F))};
				append(header, 0, 1);
			}
			append(data, start + 2, end - start - 2);
		} else {
			append(H264ParameterSets.START_CODE, 0, 4);
			append(data, start, end - start);
		}
	}
}
