package com.elvalio.itelmobiledialer.video.utility;

import android.media.MediaCodecInfo;

/**
 * Turns camera frames (YV12) into the encoder's colour format, planar I420 or semi-planar NV12,
 * rotated so that they go out upright. The frame size set here is the size after rotation.
 */
public class ColorFormatAndRotationHandler {

	private static int frameWidth = 240;
	private static int frameHeight = 320;

	/**
	 * Clockwise turn of the camera's picture in degrees (0, 90, 180 or 270); the camera helper
	 * sets it from the camera's mounting and the display rotation.
	 */
	public static volatile int rotation = 90;

	/**
	 * The size of the frames given to the encoder, after rotation.
	 */
	public static void setFrameSize(int width, int height) {
		frameWidth = width;
		frameHeight = height;
	}

	/**
	 * Converts one YV12 camera frame into out (frameWidth x frameHeight in colorFormat). The
	 * camera's frame is frameHeight x frameWidth for a quarter turn, else frameWidth x
	 * frameHeight; its rows are 16-byte aligned as YV12 requires.
	 */
	public static void convert(byte[] yv12, byte[] out, int colorFormat) {
		int turn = rotation;
		int outWidth = frameWidth;
		int outHeight = frameHeight;
		boolean quarter = turn % 180 != 0;
		int width = quarter ? outHeight : outWidth;
		int height = quarter ? outWidth : outHeight;
		int yStride = (width + 15) & ~15;
		int cStride = (yStride / 2 + 15) & ~15;
		int vOffset = yStride * height;
		int uOffset = vOffset + cStride * height / 2;
		int ySize = outWidth * outHeight;
		rotatePlane(yv12, 0, yStride, width, height, turn, out, 0, 1);
		if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
			rotatePlane(yv12, uOffset, cStride, width / 2, height / 2, turn, out, ySize, 2);
			rotatePlane(yv12, vOffset, cStride, width / 2, height / 2, turn, out, ySize + 1, 2);
		} else {
			rotatePlane(yv12, uOffset, cStride, width / 2, height / 2, turn, out, ySize, 1);
			rotatePlane(yv12, vOffset, cStride, width / 2, height / 2, turn, out, ySize + ySize / 4, 1);
		}
	}

	/**
	 * Writes the plane of width x height at srcOffset, turned clockwise by turn degrees, to dst
	 * from dstOffset, one sample every step bytes.
	 */
	private static void rotatePlane(byte[] src, int srcOffset, int stride, int width, int height,
			int turn, byte[] dst, int dstOffset, int step) {
		int outWidth = turn % 180 != 0 ? height : width;
		int outHeight = turn % 180 != 0 ? width : height;
		int d = dstOffset;
		for (int y = 0; y < outHeight; y++) {
			for (int x = 0; x < outWidth; x++) {
				int sx, sy;
				if (turn == 90) {
					sx = y;
					sy = height - 1 - x;
				} else if (turn == 180) {
					sx = width - 1 - x;
					sy = height - 1 - y;
				} else if (turn == 270) {
					sx = width - 1 - y;
					sy = x;
				} else {
					sx = x;
					sy = y;
				}
				dst[d] = src[srcOffset + sy * stride + sx];
				d += step;
			}
		}
	}
}
