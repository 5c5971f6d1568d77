package com.elvalio.itelmobiledialer.video.media;

import android.util.Log;

import com.elvalio.itelmobiledialer.media.RtpPacket;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;

/**
 * The video RTP stream of a call. A controller opens the call's video socket on the port the
 * call's SDP announced, receives the far end's video on it, puts each frame together from its
 * packets by the codec's payload format and hands whole frames to its player. The encoders send
 * from the same socket, so the far end sees one address for the call's video.
 */
public abstract class MediaController implements Runnable {

	public static final int MAX_PACKET = 1500;
	/** The most payload an encoder puts in one packet, so packets stay within a usual MTU. */
	public static final int MAX_PAYLOAD = 1200;

	/** The local video port of the call's SDP; 0 takes any free port. */
	public static volatile int localPort;
	/** Where the call's video goes, from the far end's SDP. */
	public static volatile InetSocketAddress remoteAddress;
	private static volatile DatagramSocket socket;

	protected final VideoPlayer player;
	private final DatagramSocket receiveSocket;
	private volatile Thread thread;
	/** The frame being put together. */
	protected byte[] frame = new byte[65536];
	protected int frameLength;

	protected MediaController(VideoPlayer player) throws SocketException {
		this.player = player;
		receiveSocket = new DatagramSocket(localPort);
		socket = receiveSocket;
	}

	/**
	 * Starts the player and the receiving thread.
	 */
	public void start() {
		player.start();
		thread = new Thread(this, getClass().getSimpleName());
		thread.start();
	}

	public void stopStream() {
		thread = null;
		receiveSocket.close();
	}

	/**
	 * Sends one of the encoder's packets to the far end; nothing goes while no stream is open.
	 */
	public static void send(RtpPacket packet) {
		DatagramSocket s = socket;
		InetSocketAddress remote = remoteAddress;
		if (s == null || s.isClosed() || remote == null) {
			return;
		}
		try {
			s.send(new DatagramPacket(packet.getPayload(), packet.getOffset(), packet.getEnd(), remote));
		} catch (IOException e) {
			Log.w("MediaController", "video send: " + e);
		}
	}

	/**
	 * A new timestamp starts a new frame; the marker bit ends it. A frame with a packet missing is
	 * not played.
	 */
	@Override
	public void run() {
		RtpPacket packet = new RtpPacket(MAX_PACKET);
		byte[] b = packet.getPayload();
		DatagramPacket datagram = new DatagramPacket(b, MAX_PACKET);
		int lastSequence = -1;
		long frameTimestamp = -1;
		boolean broken = false;
		while (thread == Thread.currentThread()) {
			try {
				datagram.setLength(MAX_PACKET);
				receiveSocket.receive(datagram);
			} catch (IOException e) {
				break;
			}
			if (!packet.parse(0, datagram.getLength())) {
				continue;
			}
			int sequence = packet.getSequence();
			long timestamp = ((b[4] & 0xFFL) << 24) | ((b[5] & 0xFF) << 16) | ((b[6] & 0xFF) << 8)
					| (b[7] & 0xFF);
			if (timestamp != frameTimestamp) {
				frameTimestamp = timestamp;
				frameLength = 0;
				broken = false;
			}
			if (lastSequence >= 0 && sequence != ((lastSequence + 1) & 0xFFFF)) {
				broken = true;
			}
			lastSequence = sequence;
			if (!broken && packet.getStart() < packet.getEnd()) {
				depacketize(b, packet.getStart(), packet.getEnd());
			}
			if ((b[1] & 0x80) != 0) {
				if (!broken && frameLength > 0) {
					player.queueFrame(Arrays.copyOf(frame, frameLength), timestamp * 100 / 9);
				}
				frameLength = 0;
				broken = true;
			}
		}
	}

	/**
	 * Adds one packet's payload (data from start to end) to the frame.
	 */
	protected abstract void depacketize(byte[] data, int start, int end);

	protected void append(byte[] data, int offset, int length) {
		if (frameLength + length > frame.length) {
			frame = Arrays.copyOf(frame, Math.max(frame.length * 2, frameLength + length));
		}
		System.arraycopy(data, offset, frame, frameLength, length);
		frameLength += length;
	}
}
