/*
 * Plays the second SIP account over a UDP socket that is bound to a free loopback port. The
 * constructor points the Switchboard's record for the user at that socket, so the switch sends
 * that account's traffic here. It then starts a daemon thread that turns each datagram into a
 * SipMessage and queues it in received. Tests read that queue and send raw packets, or built
 * requests, to the switch's address. close ends the reader loop.
 */
package com.elvalio.itelmobiledialer.signalling;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import stubs.switchboard.SipMessage;
import stubs.switchboard.Switchboard;

/**
 * The other account in the tests: a bare SIP client on its own socket, which the stand-in switch
 * holds as registered. It keeps the packets it gets and sends the ones the test gives it.
 */
class Peer implements Closeable {
    final String user;
    private final InetSocketAddress switchAddress;
    /**
     * Port 0 lets the system pick a free port, so each peer gets its own.
     */
    private final DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
    final BlockingQueue<SipMessage> received = new LinkedBlockingQueue<>();

    Peer(Switchboard switchboard, String user) throws IOException {
        this.user = user;
        switchAddress = new InetSocketAddress("127.0.0.1", switchboard.getPort());
        // The account must already be on the switchboard; otherwise get returns null and this line
        // throws.
        switchboard.accounts.get(user).contact = (InetSocketAddress) socket.getLocalSocketAddress();
        Thread thread = new Thread(() -> {
            // One buffer is reused for every packet, because each packet's bytes are copied into a
            // String before the next receive.
            byte[] buffer = new byte[65536];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    // Every packet is tagged with the switch address, whatever socket actually
                    // sent it.
                    received.add(new SipMessage(new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8), switchAddress));
                } catch (IOException e) {
                    // closed
                }
            }
        });
        // A daemon thread, so a blocked receive never keeps the JVM running after the tests.
        thread.setDaemon(true);
        thread.start();
    }

    void send(String packet) throws IOException {
        byte[] bytes = packet.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(bytes, bytes.length, switchAddress));
    }

    /** Sends a request from this account to the user. */
    void request(String method, String to, String headers, String body) throws IOException {
        // The switch's host and port go to SipMessage.request as host:port text, built from the
        // address the packets are sent to.
        send(SipMessage.request(method, user, to, switchAddress.getAddress().getHostAddress() + ":" + switchAddress.getPort(), headers, body));
    }

    @Override
    public void close() {
        // Closing the socket makes a blocked receive throw, and the isClosed check then ends the
        // reader thread.
        socket.close();
    }
}
