package com.elvalio.itelmobiledialer.video.player;

import android.content.Context;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Decodes the frames a media controller puts together and shows them on the rendering surface.
 * Frames wait in a queue of the given depth; when it is full the oldest is dropped, so the picture
 * keeps up with the call. The player's own thread decodes while isRunning is set.
 */
public abstract class VideoPlayer implements Runnable {

	/** Set while a player decodes; the call screen clears it when the picture's surface goes. */
	public static volatile boolean isRunning;

	/** 264 for H.264, 263 for H.263 and H.263+. */
	protected final int codec;
	protected final Context context;
	protected int width = 320;
	protected int height = 240;
	protected RenderingSurface surface;
	private final BlockingQueue<Frame> frames;
	private volatile Thread thread;

	private static class Frame {
		final byte[] data;
		final long timeUs;

		Frame(byte[] data, long timeUs) {
			this.data = data;
			this.timeUs = timeUs;
		}
	}

	protected VideoPlayer(int codec, int queueSize, Context context) {
		this.codec = codec;
		this.context = context;
		frames = new ArrayBlockingQueue<Frame>(queueSize);
	}

	/**
	 * The size the far end encodes at; its frames come upright in portrait, height x width.
	 */
	public void setResolution(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setSurface(RenderingSurface surface) {
		this.surface = surface;
	}

	public void queueFrame(byte[] frame, long timeUs) {
		Frame f = new Frame(frame, timeUs);
		while (!frames.offer(f)) {
			frames.poll();
		}
	}

	public void start() {
		isRunning = true;
		thread = new Thread(this, getClass().getSimpleName());
		thread.start();
	}

	@Override
	public void run() {
		try {
			while (isRunning && thread == Thread.currentThread()) {
				Frame f = frames.poll(100, TimeUnit.MILLISECONDS);
				if (f != null) {
					decode(f.data, f.timeUs);
				}
			}
		} catch (InterruptedException e) {
			// stopped
		} catch (Exception e) {
			if (thread == Thread.currentThread()) {
				onDecoderError(e);
			}
		}
	}

	/**
	 * Ends decoding; the decoder is free to release once this returns.
	 */
	public void stop() {
		Thread running = thread;
		thread = null;
		if (running != null && running != Thread.currentThread()) {
			running.interrupt();
			try {
				running.join(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		frames.clear();
	}

	public abstract void release();

	protected abstract void decode(byte[] frame, long timeUs) throws Exception;

	protected abstract void onDecoderError(Exception e);
}
