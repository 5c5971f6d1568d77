/*
 * Handles the receive side of a call's audio and routes commands to the player. receive copies
 * each datagram into a fresh RtpPacket, parses it, extends its 16-bit sequence against
 * lastSequence and passes the packet to the player unless it is a duplicate or another payload
 * type. The player is fetched lazily and shared by playback, routing and ring-back. The packet
 * counters are static, so every instance adds to the same totals, and start does not clear them.
 */
package com.elvalio.itelmobiledialer.media;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Receive side of a call's audio. Each RTP packet of the call becomes its own RtpPacket with an
 * extended sequence number; duplicates are dropped and the rest go to the player's jitter queue.
 * Received and missing packets are counted for the call screen's link quality. It also carries
 * the call screen's routing commands to the player, which it gets on first use, and plays the
 * ring-back tone while an outgoing call rings.
 */
public class MediaCodec {

	/** G.729, the static RTP payload type of the 10-byte frames. */
	public static final int PAYLOAD_TYPE = 18;

	private static final AtomicInteger receivedPackets = new AtomicInteger();
	private static final AtomicInteger missingPackets = new AtomicInteger();

	private final SIPProvider sipProvider;
	private AudioPlayer player;
	/**
	 * -1 means no packet has been seen since start.
	 */
	private int lastSequence = -1;
	private ScheduledExecutorService ringback;

	public MediaCodec(SIPProvider sipProvider) {
		this.sipProvider = sipProvider;
	}

	private synchronized AudioPlayer getPlayer() {
		if (player == null) {
			player = AudioPlayer.getInstance(sipProvider);
		}
		return player;
	}

	/**
	 * Starts playing a new call's audio.
	 */
	public synchronized void start() {
		lastSequence = -1;
		getPlayer().resetQueue();
		getPlayer().startPlayback();
	}

	/**
	 * Plays the ring-back tone while the called party rings, one 10 ms frame every 10 ms, until
	 * stopRingback.
	 */
	public synchronized void startRingback() {
		// A second call while already ringing is a no-op, so only one executor ever runs.
		if (ringback != null) {
			return;
		}
		getPlayer().startPlayback();
		ringback = Executors.newSingleThreadScheduledExecutor();
		ringback.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				playRingback();
			}
		}, 0, 10, TimeUnit.MILLISECONDS);
	}

	private synchronized void playRingback() {
		// A tick that was already running when stopRingback shut the executor down sees null here
		// and plays nothing; both methods hold this object's lock.
		if (ringback != null) {
			// player is set here because startRingback fetched it before scheduling.
			player.playRingback();
		}
	}

	public synchronized void stopRingback() {
		if (ringback != null) {
			ringback.shutdown();
			ringback = null;
			player.pausePlayback();
		}
	}

	public synchronized void stop() {
		if (player != null) {
			player.pausePlayback();
		}
	}

	/**
	 * Takes one received datagram. Packets of other payload types (DTMF events) are not played.
	 * The 16-bit sequence is extended from the last one seen; gaps count as missing packets.
	 */
	public synchronized void receive(byte[] data, int offset, int length) {
		// A new buffer for every packet, since the player keeps the packet in its queue.
		RtpPacket packet = new RtpPacket(length);
		System.arraycopy(data, offset, packet.getPayload(), 0, length);
		if (!packet.parse(0, length)) {
			return;
		}
		int sequence = packet.getSequence();
		if (lastSequence >= 0) {
			// Signed distance from the last sequence. Last 65535, incoming 2: delta = 3, extended
			// 65538. Last 100, incoming 98: delta = 65534, which becomes -2, giving 98.
			int delta = (sequence - lastSequence) & 0xFFFF;
			if (delta >= 0x8000) {
				delta -= 0x10000;
			}
			sequence = lastSequence + delta;
			// A late packet from before the first one seen, near sequence 0, would go negative and
			// is dropped.
			if (sequence < 0) {
				return;
			}
			// Only forward moves advance lastSequence and add the gap (delta 3 adds 2 missing). A
			// late packet does not take a missing count back, and a duplicate (delta 0) adds
			// nothing.
			if (delta > 0) {
				missingPackets.addAndGet(delta - 1);
				lastSequence = sequence;
			}
		} else {
			lastSequence = sequence;
		}
		packet.setSequence(sequence);
		// Counted even when it is DTMF or a duplicate that will not be played.
		receivedPackets.incrementAndGet();
		if (packet.getPayloadType() == PAYLOAD_TYPE && getPlayer().isUniqueSequence(sequence)) {
			getPlayer().addPacket(packet);
		}
	}

	public static int getReceivedPacketCount() {
		return receivedPackets.get();
	}

	public static int getMissingPacketCount() {
		return missingPackets.get();
	}

	public static void resetReceivedPacketCount() {
		receivedPackets.set(0);
	}

	public static void resetMissingPacketCount() {
		missingPackets.set(0);
	}

	public void startBluetooth() {
		getPlayer().startBluetoothSco();
	}

	public void stopBluetooth() {
		getPlayer().stopBluetoothSco();
	}

	public void startSpeaker() {
		getPlayer().enableSpeaker();
	}

	public void stopSpeaker() {
		getPlayer().disableSpeaker();
	}

	public void startSound() {
		getPlayer().startPlayback();
	}

	public void stopSound() {
		getPlayer().pausePlayback();
	}
}
