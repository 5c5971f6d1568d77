package com.elvalio.itelmobiledialer.video.encoding;

import android.content.Context;

import com.elvalio.itelmobiledialer.video.media.H264MediaController;
import com.elvalio.itelmobiledialer.video.media.MediaController;

import java.io.IOException;

/**
 * H.264 sent per RFC 6184 (packetization mode 1): a NAL unit that fits goes in one packet, a
 * larger one in FU-A fragments.
 */
public class H264Encoder extends Encoder {

	private final H264ParameterSets parameterSets = new H264ParameterSets();
	private final byte[] fuHeader = new byte[2];

	public H264Encoder(int width, int height, Context context) throws IOException {
		super("video/avc", H264MediaController.PAYLOAD_TYPE, width, height, context);
	}

	@Override
	protected void onCodecConfig(byte[] config) {
		parameterSets.parse(config, config.length);
	}

	/**
	 * Key frames go out with the parameter sets in front, so a receiver can start at any of them.
	 */
	@Override
	protected void packetize(byte[] frame, boolean keyFrame, long timestamp) {
		if (keyFrame && parameterSets.isComplete()) {
			sendNal(parameterSets.sps, 0, parameterSets.sps.length, false, timestamp);
			sendNal(parameterSets.pps, 0, parameterSets.pps.length, false, timestamp);
		}
		int length = frame.length;
		for (int i = H264ParameterSets.findStartCode(frame, 0, length); i < length; ) {
			int start = i + 3;
			int end = H264ParameterSets.findNalEnd(frame, start, length);
			i = H264ParameterSets.findStartCode(frame, start, length);
			if (start < end) {
				sendNal(frame, start, end, i == length, timestamp);
			}
		}
	}

	private void sendNal(byte[] data, int start, int end, boolean last, long timestamp) {
		int max = MediaController.MAX_PAYLOAD;
		if (end - start <= max) {
			send(fuHeader, 0, data, start, end - start, last, timestamp);
			return;
		}
		// FU indicator: the NAL unit's F and NRI bits with type 28; FU header: start and end bits
		// and the NAL unit's type. The NAL header byte itself is not sent.
		fuHeader[0] = (byte) ((data[start] & 0xE0) | 28);
		for (int i = start + 1; i < end; i += max) {
			int n = Math.min(max, end - i);
			boolean lastFragment = i + n == end;
			fuHeader[1] = (byte) ((i == start + 1 ? 0x80 : 0) | (lastFragment ? 0x40 : 0)
					| (data[start] & 0x1F));
			send(fuHeader, 2, data, i, n, last && lastFragment, timestamp);
		}
	}
}
