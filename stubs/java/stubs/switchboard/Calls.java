package stubs.switchboard;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in switch (see Switchboard): calls. An INVITE to a number is answered by the
 * switch itself as the called party: 100 Trying, 180 Ringing and, after answerDelayMs, 200 OK with
 * an SDP that points at an echo extension, which sends every RTP packet it gets back to where it
 * came from. A video call's video (the offer's first video format) goes to the same echo. A
 * number in refusals gets that final status instead (486 busy, 404, ...), and so does an INVITE
 * without a number (404). CANCEL while ringing ends it with 487; BYE ends a call. ring(user, from)
 * calls a registered account the same way, from the echo, with video while video is set, and
 * gives up with CANCEL after ringTimeoutMs unanswered.
 */
public class Calls {
    /** Number → final status to answer an INVITE to it with. */
    public final Map<String, Integer> refusals = new ConcurrentHashMap<>();
    public volatile long answerDelayMs = 1000, ringTimeoutMs = 30000;
    /** While set, ringing calls wait to be answered (as when no one is near the phone). */
    public volatile boolean hold;
    /** While set, ring's calls offer video too: H.264, H.263-1998 and H.263. */
    public volatile boolean video;
    /** G.729 speech frames (10 bytes) the echo got, and the DTMF digits, in order. */
    public final AtomicInteger speechFrames = new AtomicInteger();
    public final StringBuffer digits = new StringBuffer();
    /** The last final status a client sent to ring's INVITE; 0 while none. */
    public volatile int answer;

    private final Switchboard switchboard;
    /** Call-ID → the call. */
    private final Map<String, Call> calls = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "switchboard calls");
        t.setDaemon(true);
        return t;
    });

    /** One call and its echo. invite is the client's INVITE, or null when the switch called. */
    private class Call implements Runnable {
        final DatagramSocket echo = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        SipMessage invite;
        String request;
        /** The SDP's video line and its format's rtpmap; empty for a voice call. */
        String videoSdp = "";
        volatile boolean answered;

        Call() throws IOException {
            Thread thread = new Thread(this, "switchboard echo");
            thread.setDaemon(true);
            thread.start();
        }

        String sdp() {
            return "v=0\r\no=switchboard 1 1 IN IP4 127.0.0.1\r\ns=call\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio "
                    + echo.getLocalPort() + " RTP/AVP 18 101\r\na=rtpmap:18 G729/8000\r\na=rtpmap:101 telephone-event/8000\r\n" + videoSdp;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[2048];
            long lastEvent = -1;
            while (!echo.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    echo.receive(packet);
                    int length = packet.getLength(), start = 12 + 4 * (buffer[0] & 0x0F);
                    if (length < start || (buffer[0] & 0xC0) != 0x80) continue;
                    long timestamp = ((buffer[4] & 0xFFL) << 24) | ((buffer[5] & 0xFF) << 16) | ((buffer[6] & 0xFF) << 8) | (buffer[7] & 0xFF);
                    if ((buffer[1] & 0x7F) == 18) {
                        speechFrames.addAndGet((length - start) / 10);
                    } else if ((buffer[1] & 0x7F) == 101 && timestamp != lastEvent) {
                        lastEvent = timestamp;
                        digits.append("0123456789*#".charAt(Math.min(11, buffer[start])));
                    }
                    echo.send(new DatagramPacket(buffer, length, packet.getSocketAddress()));
                } catch (IOException e) {
                    if (!echo.isClosed()) e.printStackTrace();
                }
            }
        }
    }

    public Calls(Switchboard switchboard) {
        this.switchboard = switchboard;
        switchboard.on("INVITE", this::invite);
        switchboard.on("CANCEL", this::cancel);
        switchboard.on("BYE", this::bye);
        // ACK is accepted and ignored.
        switchboard.on("ACK", m -> { });
        switchboard.onResponse("INVITE", this::answered);
    }

    private void invite(SipMessage m) throws IOException {
        // A repeated INVITE with a known Call-ID gets no answer here, whereas RFC 3261 has a
        // server resend its last response.
        if (calls.containsKey(m.header("Call-ID"))) return;
        String number = m.user("To");
        Integer refusal = number.isEmpty() ? Integer.valueOf(404) : refusals.get(number);
        switchboard.send(m.response(100, "Trying", "", ""), m.source);
        if (refusal != null) {
            switchboard.send(m.response(refusal, refusal == 486 ? "Busy Here" : refusal == 404 ? "Not Found" : "Refused", "", ""), m.source);
            return;
        }
        Call call = new Call();
        call.invite = m;
        Matcher video = Pattern.compile("m=video (\\d+) RTP/AVP (\\d+)").matcher(m.body);
        if (video.find() && !video.group(1).equals("0")) {
            Matcher rtpmap = Pattern.compile("a=rtpmap:" + video.group(2) + " [^\r]*\r\n").matcher(m.body);
            call.videoSdp = "m=video " + call.echo.getLocalPort() + " RTP/AVP " + video.group(2) + "\r\n" + (rtpmap.find() ? rtpmap.group() : "");
        }
        calls.put(m.header("Call-ID"), call);
        switchboard.send(m.response(180, "Ringing", "", ""), m.source);
        answerLater(m, call);
    }

    private void answerLater(SipMessage m, Call call) {
        timer.schedule(() -> {
            synchronized (call) {
                if (calls.get(m.header("Call-ID")) != call) return null;
                if (hold) {
                    answerLater(m, call);
                    return null;
                }
                call.answered = true;
                switchboard.send(m.response(200, "OK", "Contact: <sip:" + m.user("To") + "@127.0.0.1:" + switchboard.getPort()
                        + ">\r\nContent-Type: application/sdp\r\n", call.sdp()), m.source);
            }
            return null;
        }, answerDelayMs, TimeUnit.MILLISECONDS);
    }

    private void cancel(SipMessage m) throws IOException {
        Call call = calls.get(m.header("Call-ID"));
        // CANCEL gets 200 OK even for an unknown Call-ID; RFC 3261 answers 481 when no transaction
        // matches.
        switchboard.send(m.response(200, "OK", "", ""), m.source);
        if (call == null || call.invite == null) return;
        synchronized (call) {
            if (call.answered) return;
            end(m.header("Call-ID"));
            switchboard.send(call.invite.response(487, "Request Terminated", "", ""), m.source);
        }
    }

    private void bye(SipMessage m) throws IOException {
        end(m.header("Call-ID"));
        // BYE for an unknown Call-ID also gets 200 OK here, where RFC 3261 answers 481.
        switchboard.send(m.response(200, "OK", "", ""), m.source);
    }

    private void end(String callId) {
        Call call = calls.remove(callId);
        if (call != null) call.echo.close();
    }

    /**
     * Calls the registered account from the number; false when it is not registered. The client's
     * answer lands in answer.
     */
    public boolean ring(String user, String from) throws IOException {
        Switchboard.Account account = switchboard.accounts.get(user);
        if (account == null || account.contact == null) return false;
        Call call = new Call();
        String callId = Long.toHexString(System.nanoTime()) + "@switchboard";
        String host = "127.0.0.1:" + switchboard.getPort();
        call.request = "sip:" + user + "@" + host + " SIP/2.0\r\nVia: SIP/2.0/UDP " + host + ";branch=z9hG4bK" + callId.hashCode()
                + "\r\nMax-Forwards: 70\r\nFrom: <sip:" + from + "@" + host + ">;tag=sw" + callId.hashCode() + "\r\nTo: <sip:" + user + "@" + host
                + ">\r\nCall-ID: " + callId + "\r\n";
        answer = 0;
        if (video) {
            call.videoSdp = "m=video " + call.echo.getLocalPort() + " RTP/AVP 96 97 34\r\na=rtpmap:96 H264/90000\r\n"
                    + "a=rtpmap:97 H263-1998/90000\r\na=rtpmap:34 H263/90000\r\n";
        }
        calls.put(callId, call);
        String sdp = call.sdp();
        switchboard.send("INVITE " + call.request + "CSeq: 1 INVITE\r\nContact: <sip:" + from + "@" + host
                + ">\r\nContent-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp, account.contact);
        timer.schedule(() -> {
            if (calls.get(callId) == call && answer == 0) {
                switchboard.send("CANCEL " + call.request + "CSeq: 1 CANCEL\r\nContent-Length: 0\r\n\r\n", account.contact);
                end(callId);
            }
            return null;
        }, ringTimeoutMs, TimeUnit.MILLISECONDS);
        return true;
    }

    /** A client's answer to ring's INVITE: every final one is acknowledged; a refusal ends the call. */
    private void answered(SipMessage m) throws IOException {
        Call call = calls.get(m.header("Call-ID"));
        if (m.code < 200 || call == null) return;
        answer = m.code;
        String to = "To: " + m.header("To") + "\r\n";
        // ACK reuses the INVITE's Via branch for every final answer; RFC 3261 keeps that branch
        // only for failures and gives an ACK to 2xx its own.
        switchboard.send("ACK " + call.request.replaceFirst("To: [^\r]*\r\n", to) + "CSeq: 1 ACK\r\nContent-Length: 0\r\n\r\n", m.source);
        if (m.code >= 300) end(m.header("Call-ID"));
    }
}
