package com.elvalio.itelmobiledialer.video.player;

import android.content.Context;

import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;

/**
 * Decodes in software with FFmpeg, through the native library ffmpeg-decoder, which gives each
 * picture as ARGB at the size asked; the pictures are drawn on the rendering surface. The call
 * screen falls back to it when the platform's decoder fails.
 */
public class FfmpegVideoPlayer extends VideoPlayer {

	static {
		System.loadLibrary("ffmpeg-decoder");
	}

	private long decoder;
	private int[] picture;

	public FfmpegVideoPlayer(int codec, int queueSize, Context context) {
		super(codec, queueSize, context);
	}

	/**
	 * A decoder for codec (264 or 263) whose pictures come out width x height; 0 when it cannot
	 * be made.
	 */
	private static native long openDecoder(int codec, int width, int height);

	/**
	 * Decodes one frame; true when it gave a picture, written to argb.
	 */
	private static native boolean decodeFrame(long decoder, byte[] frame, int length, int[] argb);

	private static native void closeDecoder(long decoder);

	@Override
	protected void decode(byte[] frame, long timeUs) {
		if (decoder == 0) {
			decoder = openDecoder(codec, height, width);
			if (decoder == 0) {
				throw new IllegalStateException("no FFmpeg decoder for " + codec);
			}
			picture = new int[width * height];
		}
		if (decodeFrame(decoder, frame, frame.length, picture)) {
			surface.render(picture, height, width);
		}
	}

	@Override
	protected void onDecoderError(Exception e) {
		VideoCallFrameActivity.killVideoActivity(context, e.getMessage());
	}

	@Override
	public void release() {
		if (decoder != 0) {
			closeDecoder(decoder);
			decoder = 0;
		}
	}
}
