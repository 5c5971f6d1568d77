/*
 * Sends a call's microphone audio as RTP from its own thread. start stops any running sender, then
 * launches a thread whose run loop lives only while the thread field still points to it; stop
 * clears the field. The loop reads a frame, cancels echo, silences it when muted, applies gain,
 * encodes it and appends it to the packet; a full packet is sent, then one queued DTMF digit.
 * Sequence, timestamp and SSRC live in run, so each call starts them fresh.
 */
package com.elvalio.itelmobiledialer.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Send side of a call's audio. Its thread reads the microphone in 10 ms frames of 80 samples at
 * 8 kHz, cancels the echo of what was played, applies the microphone gain, encodes each frame to
 * G.729 and sends OUTGOING_FRAME_PER_PACKET frames per RTP packet over the provider's UDP socket.
 * Muted, it sends silence. DTMF digits go out as RFC 4733 events.
 */
public class MediaSession implements Runnable {

	/** Packets sent in the current call. */
	public static int packetCounter = 0;

	/** The RTP payload type of telephone events. */
	public static final int DTMF_PAYLOAD_TYPE = 101;

	private final SIPProvider sipProvider;
	private final ConcurrentLinkedQueue<Character> dtmfDigits = new ConcurrentLinkedQueue<Character>();
	private volatile boolean muted;
	private volatile Thread thread;
	private InetSocketAddress remote;

	public MediaSession(SIPProvider sipProvider) {
		this.sipProvider = sipProvider;
	}

	/**
	 * Starts sending a new call's audio to remote.
	 */
	public synchronized void start(InetSocketAddress remote) {
		// Ends the previous sender first, so two threads never send on the same socket at once.
		stop();
		this.remote = remote;
		muted = false;
		dtmfDigits.clear();
		thread = new Thread(this, "MediaSession");
		thread.start();
	}

	public synchronized void stop() {
		// Clearing the field ends the loop at its next check even if the interrupt does not break
		// the blocking read.
		Thread running = thread;
		thread = null;
		if (running != null) {
			running.interrupt();
		}
	}

	public void mute() {
		muted = true;
	}

	public void unmute() {
		muted = false;
	}

	/**
	 * Queues a digit ('0'-'9', '*', '#'); it goes out after the current packet.
	 */
	public void sendDtmf(char digit) {
		dtmfDigits.add(digit);
	}

	@Override
	public void run() {
		AudioManager audioManager = (AudioManager) sipProvider.getContext().getSystemService(Context.AUDIO_SERVICE);
		WebRTCEchoCanceller echoCanceller = WebRTCEchoCanceller.getInstance(audioManager);
		AudioInterface codec = AudioInterface.getInstance();
		// At least 1600 bytes: 800 16-bit samples, 100 ms at 8 kHz.
		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
				Math.max(1600, AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT)));
		record.startRecording();

		Random random = new Random();
		int sequence = random.nextInt(0x10000);
		long timestamp = random.nextInt() & 0xFFFFFFFFL;
		int ssrc = random.nextInt();
		// A value of 0 or less still gives one frame per packet.
		int framesPerPacket = Math.max(1, SIPProvider.getStunInfo().OUTGOING_FRAME_PER_PACKET);
		// 12-byte header plus 10 bytes per G.729 frame: 2 frames per packet need 32 bytes.
		RtpPacket packet = new RtpPacket(12 + 10 * framesPerPacket);
		short[] pcm = new short[80];
		byte[] frame = new byte[10];
		int frames = 0;

		while (thread == Thread.currentThread()) {
			if (record.read(pcm, 0, 80) != 80) {
				// A short read drops the samples and does not advance the timestamp.
				continue;
			}
			if (frames == 0) {
				// The header is written on a packet's first frame, so the packet carries that
				// frame's timestamp.
				packet.setHeader(MediaCodec.PAYLOAD_TYPE, sequence, timestamp, ssrc);
			}
			// Echo is cancelled before muting, so a muted call sends zeros.
			echoCanceller.cancelEchoDataPJ(pcm, 1);
			if (muted) {
				Arrays.fill(pcm, (short) 0);
			}
			if (SIPProvider.getStunInfo().terVoiceGain > 1) {
				AudioPlayer.applyGain(pcm, 0, 80, SIPProvider.getStunInfo().terVoiceGain);
			}
			packet.append(frame, codec.encode(pcm, frame, 0));
			// 80 timestamp units per frame, whether or not the encoder emitted bytes for it.
			timestamp += 80;
			if (++frames < framesPerPacket) {
				continue;
			}
			frames = 0;
			// Frames the encoder left out as silence make no packet.
			if (packet.getEnd() > packet.getStart()) {
				send(packet);
				// The sequence advances only when a packet is actually sent.
				sequence = (sequence + 1) & 0xFFFF;
			}
			Character digit = dtmfDigits.poll();
			if (digit != null) {
				// Three copies of the event's end packet: 100 ms of the digit, volume -10 dBm0.
				int event = digit == '*' ? 10 : digit == '#' ? 11 : digit - '0';
				byte[] payload = {(byte) event, (byte) 0x8A, 0x03, 0x20};
				RtpPacket dtmf = new RtpPacket(16);
				for (int i = 0; i < 3; i++) {
					// setHeader resets the packet to empty, so each copy holds the 4-byte payload
					// once; all three share one timestamp and take consecutive sequence numbers.
					dtmf.setHeader(DTMF_PAYLOAD_TYPE, sequence, timestamp, ssrc);
					dtmf.append(payload, 4);
					send(dtmf);
					sequence = (sequence + 1) & 0xFFFF;
				}
			}
		}
		record.stop();
		record.release();
	}

	private void send(RtpPacket packet) {
		DatagramSocket socket = SIPProvider.udpSocket;
		if (socket == null) {
			return;
		}
		try {
			// Headers are always written at offset 0, so getEnd is the packet's length in bytes.
			socket.send(new DatagramPacket(packet.getPayload(), packet.getOffset(), packet.getEnd(),
					remote));
			// packetCounter is static and is never reset here.
			packetCounter++;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
