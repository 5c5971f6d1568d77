package stubs.switchboard;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in switch (see Switchboard): one SIP packet it received, parsed into its first
 * line, its headers and its body, with the address it came from, and the responses to it.
 */
public class SipMessage {
    public final String firstLine;
    /** A request's method, or a response's CSeq method. */
    public final String method;
    /** A response's status code; 0 for a request. */
    public final int code;
    public final String body;
    /** The packet as it came. */
    public final String text;
    public final InetSocketAddress source;
    private final Map<String, String> headers = new HashMap<>();
    private final String[] lines;

    public SipMessage(String text, InetSocketAddress source) {
        this.source = source;
        this.text = text;
        int split = text.indexOf("\r\n\r\n");
        body = split < 0 ? "" : text.substring(split + 4);
        lines = (split < 0 ? text : text.substring(0, split)).split("\r\n");
        firstLine = lines[0];
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) headers.putIfAbsent(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
        }
        String[] cseq = header("CSeq").split(" ");
        if (firstLine.startsWith("SIP/2.0 ")) {
            code = Integer.parseInt(firstLine.substring(8, 11));
            method = cseq[cseq.length - 1];
        } else {
            code = 0;
            method = firstLine.substring(0, Math.max(0, firstLine.indexOf(' ')));
        }
    }

    /**
     * A request from the switch (host "127.0.0.1:port") to the user: request line, Via, From
     * (the number from, tagged), To, a new Call-ID, CSeq 1, the extra header lines (each ending in
     * CRLF), Content-Length last and the body.
     */
    public static String request(String method, String from, String to, String host, String extraHeaders, String body) {
        String id = Long.toHexString(System.nanoTime());
        return method + " sip:" + to + "@" + host + " SIP/2.0\r\nVia: SIP/2.0/UDP " + host + ";branch=z9hG4bK" + id + "\r\nMax-Forwards: 70\r\nFrom: <sip:"
                + from + "@" + host + ">;tag=sw" + id + "\r\nTo: <sip:" + to + "@" + host + ">\r\nCall-ID: " + id + "@switchboard\r\nCSeq: 1 "
                + method + "\r\n" + extraHeaders + "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
    }

    /** The first value of the header, or "". */
    public String header(String name) {
        String value = headers.get(name.toLowerCase());
        return value == null ? "" : value;
    }

    /** The user part of a From or To header's "sip:USER@host". */
    public String user(String header) {
        Matcher m = Pattern.compile("sip:([^@>;]*)@").matcher(header(header));
        return m.find() ? m.group(1) : "";
    }

    /** A parameter of a header value: name="value" or name=value, or "". */
    public static String param(String value, String name) {
        Matcher m = Pattern.compile("(?:^|[ ,;])" + name + "=\"?([^\",;]*)").matcher(value);
        return m.find() ? m.group(1) : "";
    }

    /**
     * The response to this request: its Via, From, To (tagged), Call-ID and CSeq lines, then the
     * extra header lines (each ending in CRLF), Content-Length last and the body.
     */
    public String response(int status, String reason, String extraHeaders, String body) {
        StringBuilder sb = new StringBuilder("SIP/2.0 ").append(status).append(' ').append(reason).append("\r\n");
        for (int i = 1; i < lines.length; i++) {
            String name = lines[i].substring(0, Math.max(0, lines[i].indexOf(':'))).trim().toLowerCase();
            if (name.equals("via") || name.equals("from") || name.equals("call-id") || name.equals("cseq")) {
                sb.append(lines[i]).append("\r\n");
            } else if (name.equals("to")) {
                sb.append(lines[i]).append(lines[i].contains("tag=") ? "" : ";tag=sb" + Integer.toHexString(firstLine.hashCode())).append("\r\n");
            }
        }
        byte[] content = body.getBytes(StandardCharsets.UTF_8);
        return sb.append(extraHeaders).append("Content-Length: ").append(content.length).append("\r\n\r\n").append(body).toString();
    }
}
