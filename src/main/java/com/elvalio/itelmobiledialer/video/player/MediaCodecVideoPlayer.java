package com.elvalio.itelmobiledialer.video.player;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;
import com.elvalio.itelmobiledialer.video.encoding.H264ParameterSets;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes with the platform's MediaCodec straight onto the rendering surface. An H.264 decoder is
 * made once the stream has brought its SPS and PPS, which become csd-0 and csd-1. When the
 * decoder fails, the call screen is asked to fall back to FFmpeg.
 */
public class MediaCodecVideoPlayer extends VideoPlayer {

	private static final long TIMEOUT_US = 10000;

	private final H264ParameterSets parameterSets = new H264ParameterSets();
	private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
	private MediaCodec decoder;

	public MediaCodecVideoPlayer(int codec, int queueSize, Context context) {
		super(codec, queueSize, context);
	}

	@Override
	protected void decode(byte[] frame, long timeUs) throws IOException {
		if (decoder == null) {
			if (codec == 264 && !parameterSets.parse(frame, frame.length)) {
				return;
			}
			open();
		}
		int index = decoder.dequeueInputBuffer(TIMEOUT_US);
		if (index >= 0) {
			ByteBuffer input = decoder.getInputBuffer(index);
			input.clear();
			input.put(frame);
			decoder.queueInputBuffer(index, 0, frame.length, timeUs, 0);
		}
		while ((index = decoder.dequeueOutputBuffer(info, 0)) >= 0) {
			decoder.releaseOutputBuffer(index, true);
		}
	}

	private void open() throws IOException {
		String type = codec == 264 ? "video/avc" : "video/3gpp";
		MediaFormat format = MediaFormat.createVideoFormat(type, height, width);
		if (codec == 264) {
			format.setByteBuffer("csd-0", withStartCode(parameterSets.sps));
			format.setByteBuffer("csd-1", withStartCode(parameterSets.pps));
		}
		decoder = MediaCodec.createDecoderByType(type);
		decoder.configure(format, surface.getSurface(), null, 0);
		decoder.start();
	}

	private static ByteBuffer withStartCode(byte[] nal) {
		ByteBuffer buffer = ByteBuffer.allocate(4 + nal.length);
		buffer.put(H264ParameterSets.START_CODE).put(nal);
		buffer.flip();
		return buffer;
	}

	@Override
	protected void onDecoderError(Exception e) {
		VideoCallFrameActivity.openFfmpegDecoder(context);
	}

	@Override
	public void release() {
		if (decoder != null) {
			decoder.stop();
			decoder.release();
			decoder = null;
		}
	}
}
