package com.elvalio.itelmobiledialer.video.encoding;

import android.content.Context;

import com.elvalio.itelmobiledialer.video.media.H263PlusMediaController;
import com.elvalio.itelmobiledialer.video.media.MediaController;

import java.io.IOException;

/**
 * H.263+ (H.263-1998) sent per RFC 4629. A picture's first packet has the P bit set in place of
 * the two zero bytes its start code begins with.
 */
public class H263PlusEncoder extends Encoder {

	private final byte[] header = new byte[2];

	public H263PlusEncoder(int width, int height, Context context) throws IOException {
		super("video/3gpp", H263PlusMediaController.PAYLOAD_TYPE, width, height, context);
	}

	@Override
	protected void packetize(byte[] frame, boolean keyFrame, long timestamp) {
		int i = 0;
		header[0] = 0;
		if (frame.length > 2 && frame[0] == 0 && frame[1] == 0) {
			header[0] = 0x04;
			i = 2;
		}
		while (i < frame.length) {
			int n = Math.min(MediaController.MAX_PAYLOAD, frame.length - i);
			send(header, 2, frame, i, n, i + n == frame.length, timestamp);
			header[0] = 0;
			i += n;
		}
	}
}
