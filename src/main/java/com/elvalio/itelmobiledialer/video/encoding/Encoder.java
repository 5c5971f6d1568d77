package com.elvalio.itelmobiledialer.video.encoding;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import com.elvalio.itelmobiledialer.media.RtpPacket;
import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;
import com.elvalio.itelmobiledialer.video.VideoSupport;
import com.elvalio.itelmobiledialer.video.media.MediaController;
import com.elvalio.itelmobiledialer.video.utility.ColorFormatAndRotationHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Random;

/**
 * Encodes the camera's frames with the platform's MediaCodec and sends them to the far end as
 * RTP (90 kHz clock) through the call's video socket. Frames come in on the camera's thread and
 * are turned upright into portrait, so the codec works at height x width. The encoder's own thread
 * takes the coded frames, which each codec packs by its payload format. No frames are taken while
 * the call is on hold.
 */
public abstract class Encoder implements Runnable {

	private static final int FRAME_RATE = 15;
	private static final long TIMEOUT_US = 10000;

	protected final Context context;
	private final MediaCodec codec;
	private final int payloadType;
	private final int colorFormat;
	private final byte[] converted;
	private final RtpPacket packet = new RtpPacket(14 + MediaController.MAX_PAYLOAD);
	private final byte[] chunk = new byte[2 + MediaController.MAX_PAYLOAD];
	private final int ssrc;
	private int sequence;
	private long startTimeUs;
	private volatile Thread thread;

	protected Encoder(String mimeType, int payloadType, int width, int height, Context context)
			throws IOException {
		this.context = context;
		this.payloadType = payloadType;
		Random random = new Random();
		ssrc = random.nextInt();
		sequence = random.nextInt(0x10000);
		colorFormat = findColorFormat(mimeType);
		converted = new byte[width * height * 3 / 2];
		MediaFormat format = MediaFormat.createVideoFormat(mimeType, height, width);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
		format.setInteger(MediaFormat.KEY_BIT_RATE, VideoSupport.bitrate);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
		codec = MediaCodec.createEncoderByType(mimeType);
		codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
	}

	/**
	 * The input colour format of the first encoder for the type (the one createEncoderByType
	 * picks): planar I420 or semi-planar NV12, I420 when it names neither.
	 */
	private static int findColorFormat(String mimeType) {
		for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
			if (!info.isEncoder()) {
				continue;
			}
			for (String type : info.getSupportedTypes()) {
				if (type.equalsIgnoreCase(mimeType)) {
					for (int format : info.getCapabilitiesForType(type).colorFormats) {
						if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
								|| format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
							return format;
						}
					}
					return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
				}
			}
		}
		return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
	}

	public void setStartTimeUs(long startTimeUs) {
		this.startTimeUs = startTimeUs;
	}

	public void startEncoding() {
		codec.start();
		thread = new Thread(this, "Encoder");
		thread.start();
	}

	/**
	 * Takes one camera frame (YV12). A frame that finds the codec busy is dropped.
	 */
	public void encodeFrame(byte[] frame) {
		if (thread == null || VideoCallFrameActivity.isOnHold) {
			return;
		}
		int index = codec.dequeueInputBuffer(TIMEOUT_US);
		if (index < 0) {
			return;
		}
		ColorFormatAndRotationHandler.convert(frame, converted, colorFormat);
		ByteBuffer buffer = codec.getInputBuffer(index);
		buffer.clear();
		buffer.put(converted);
		codec.queueInputBuffer(index, 0, converted.length, System.nanoTime() / 1000 - startTimeUs, 0);
	}

	@Override
	public void run() {
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		try {
			while (thread == Thread.currentThread()) {
				int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
				if (index < 0) {
					continue;
				}
				ByteBuffer buffer = codec.getOutputBuffer(index);
				byte[] data = new byte[info.size];
				buffer.position(info.offset);
				buffer.get(data);
				codec.releaseOutputBuffer(index, false);
				if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
					onCodecConfig(data);
				} else if (data.length > 0) {
					packetize(data, (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0,
							info.presentationTimeUs * 9 / 100);
				}
			}
		} catch (RuntimeException e) {
			if (thread == Thread.currentThread()) {
				VideoCallFrameActivity.killVideoActivity(context, e.toString());
			}
		}
	}

	public void stopEncoding() throws InterruptedException {
		Thread running = thread;
		thread = null;
		if (running != null) {
			running.join();
		}
		codec.stop();
	}

	public void release() {
		codec.release();
	}

	/**
	 * The codec's configuration data, sent ahead of the frames.
	 */
	protected void onCodecConfig(byte[] config) {
	}

	/**
	 * Sends one coded frame as RTP packets of at most MediaController.MAX_PAYLOAD bytes each,
	 * the last with the marker bit.
	 */
	protected abstract void packetize(byte[] frame, boolean keyFrame, long timestamp);

	/**
	 * Sends one packet: the payload header head (headLength bytes), then length bytes of data from
	 * offset.
	 */
	protected void send(byte[] head, int headLength, byte[] data, int offset, int length,
			boolean marker, long timestamp) {
		System.arraycopy(head, 0, chunk, 0, headLength);
		System.arraycopy(data, offset, chunk, headLength, length);
		packet.setHeader(marker ? payloadType | 0x80 : payloadType, sequence, timestamp, ssrc);
		packet.append(chunk, headLength + length);
		MediaController.send(packet);
		sequence = (sequence + 1) & 0xFFFF;
	}
}
