/*
 * Sends hand-built RTP packets over loopback UDP to H263MediaController and
 * H263PlusMediaController and checks the frame each one puts together. The anonymous VideoPlayer
 * does no decoding: queueFrame only records the frame, so the assembled bytes can be compared
 * directly, and receive starts and stops a fresh controller for every frame.
 */
package com.elvalio.itelmobiledialer.video.media;

import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;

@RunWith(RobolectricTestRunner.class)
public class H263MediaControllerTest {

	private final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<byte[]>();

	/**
	 * start, release, decode and onDecoderError are emptied so no codec is touched; only
	 * queueFrame does anything.
	 */
	private final VideoPlayer player = new VideoPlayer(263, 6, RuntimeEnvironment.getApplication()) {
		@Override
		public void queueFrame(byte[] frame, long timeUs) {
			frames.add(frame);
		}

		@Override
		public void start() {
		}

		@Override
		public void release() {
		}

		@Override
		protected void decode(byte[] frame, long timeUs) {
		}

		@Override
		protected void onDecoderError(Exception e) {
		}
	};

	/**
	 * Sends each payload as one RTP packet of a frame, the last with the marker bit, and returns
	 * the frame the controller puts together.
	 */
	private byte[] receive(boolean plus, byte[]... payloads) throws Exception {
		// A throwaway socket finds a free port, passed to the controller through the static
		// localPort.
		DatagramSocket probe = new DatagramSocket();
		MediaController.localPort = probe.getLocalPort();
		probe.close();
		MediaController controller = plus ? new H263PlusMediaController(player) : new H263MediaController(player);
		controller.start();
		DatagramSocket sender = new DatagramSocket();
		for (int i = 0; i < payloads.length; i++) {
			byte[] packet = new byte[12 + payloads[i].length];
			// 0x80 is RTP version 2 with no padding, extension or CSRCs, so the payload starts at
			// byte 12.
			packet[0] = (byte) 0x80;
			// 34 is H.263's static payload type and 97 the one used here for H.263+; the marker
			// bit 0x80 goes only on the last packet, closing the frame.
			packet[1] = (byte) ((plus ? 97 : 34) | (i == payloads.length - 1 ? 0x80 : 0));
			// The sequence number's low byte counts 0, 1, ... in send order.
			packet[3] = (byte) i;
			// Every packet carries timestamp 90, so all belong to one frame.
			packet[7] = 90;
			System.arraycopy(payloads[i], 0, packet, 12, payloads[i].length);
			sender.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), MediaController.localPort));
		}
		byte[] frame = frames.poll(5, TimeUnit.SECONDS);
		controller.stopStream();
		sender.close();
		return frame;
	}

	/**
	 * RFC 2190: a packet with SBIT 3 shares its first byte with the one before (EBIT 5), and mode
	 * B's 8-byte header is skipped.
	 */
	@Test
	public void h263SharedBytesAreJoined() throws Exception {
		// 0x05 has F and P clear, so mode A with a 4-byte header, SBIT 0 and EBIT 5.
		byte[] first = {0x05, 0, 0, 0, 0x00, 0x00, (byte) 0x80, (byte) 0xE0};
		byte[] second = {(byte) 0x98, 0, 0, 0, 0, 0, 0, 0, 0x1F, 0x42};
		// 0xE0 keeps its top 3 bits (EBIT 5) and 0x1F its low 5 (SBIT 3): 111 then 11111 make
		// 0xFF; 0x98 sets F with P clear, hence mode B.
		assertArrayEquals(new byte[] {0x00, 0x00, (byte) 0x80, (byte) 0xFF, 0x42}, receive(false, first, second));
	}

	/**
	 * RFC 4629: the P bit stands for a start code's two zero bytes; a VRC byte and a redundant
	 * picture header (PLEN 2) are skipped.
	 */
	@Test
	public void h263PlusStartCodeComesBack() throws Exception {
		// 0x04 0x00 sets P with V clear and PLEN 0, so the payload 80 02 gets two zero bytes in
		// front.
		byte[] first = {0x04, 0x00, (byte) 0x80, 0x02};
		// 0x02 0x10 sets V and PLEN 2, so the VRC byte 0x77 and header bytes 0x11 0x22 are
		// dropped, leaving 0x03.
		byte[] second = {0x02, 0x10, 0x77, 0x11, 0x22, 0x03};
		assertArrayEquals(new byte[] {0, 0, (byte) 0x80, 0x02, 0x03}, receive(true, first, second));
	}
}
