/*
 * Construction binds the UDP socket and puts the OPTIONS and REGISTER handlers into the request
 * table, so on(...) may replace them; start() then runs receive() on a daemon thread until
 * close(). Each datagram becomes a SipMessage and is routed by its method to the request table
 * when its code is 0, else to the response table; an unrouted request other than ACK gets 501, and
 * an unrouted response is dropped. A failing packet is printed and the loop keeps going. Issued
 * nonces stay valid for the switch's life.
 */
package stubs.switchboard;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the operator's switch, the SIP server the dialer talks to, for runs and tests on
 * this machine. It listens on 127.0.0.1 UDP and speaks SIP text (CRLF lines): OPTIONS with
 * X-Operator-Code returns the operator's configuration ("name=value" lines naming StunInfo's
 * fields) or 404 for an unknown code; REGISTER is challenged with an MD5 digest (RFC 2617,
 * qop=auth) checked against the accounts it keeps, 403 for a wrong password or unknown user, and
 * the 200 carries Expires, X-Balance and X-Currency; a bare CRLFCRLF keep-alive is answered with
 * CRLF.
 *
 * More jobs plug in without changing this: on(method, handler) for requests, onResponse(method,
 * handler) for answers to requests the switch sends itself (send), operators for more
 * configuration, and accounts, which other stand-ins in the same process share for balances.
 * Run alone: java -cp target/test-classes stubs.switchboard.Switchboard [port [opcode [account
 * password [balance currency]]]], with presence (Presence), messages (Messaging), calls (Calls)
 * and the command "ring USER FROM" on its input.
 */
public class Switchboard implements Closeable {

    /** Handles one packet. */
    public interface Handler {
        void handle(SipMessage message) throws IOException;
    }

    /** An account: its credentials, its balance and, while registered, where it is reached. */
    public static class Account {
        public final String user;
        public volatile String password;
        public volatile BigDecimal balance;
        public final String currency;
        /** Null while not registered. */
        public volatile InetSocketAddress contact;
        public volatile String pushId = "";
        /** Hash of the account's profile picture; "" while none. */
        public volatile String pictureHash = "";

        public Account(String user, String password, BigDecimal balance, String currency) {
            this.user = user;
            this.password = password;
            this.balance = balance;
            this.currency = currency;
        }
    }

    public static final String REALM = "switchboard";

    /** Operator code → configuration (StunInfo field name → value). */
    public final Map<String, Map<String, String>> operators = new ConcurrentHashMap<>();
    /** User → account. */
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Handler> requests = new ConcurrentHashMap<>();
    private final Map<String, Handler> responses = new ConcurrentHashMap<>();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private final DatagramSocket socket;

    /** Binds 127.0.0.1 at the port (0: any free port). */
    public Switchboard(int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
        on("OPTIONS", this::configuration);
        on("REGISTER", this::register);
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void on(String method, Handler handler) {
        requests.put(method, handler);
    }

    public void onResponse(String method, Handler handler) {
        responses.put(method, handler);
    }

    /** Adds an operator with this switch's address and VoIP, IM, SMS, video and sign-up on; returns its configuration to change. */
    public Map<String, String> addOperator(String code, String name) {
        Map<String, String> config = new LinkedHashMap<>();
        config.put("operatorName", name);
        config.put("switchIp", "127.0.0.1");
        config.put("switchPort", String.valueOf(getPort()));
        config.put("smsProxyPort", String.valueOf(getPort()));
        for (String feature : new String[] {"AUTO_PROVISION", "VOIP", "IM", "SMS", "VIDEO", "FILE_TRANSFER"}) {
            config.put(feature, "true");
        }
        operators.put(code, config);
        return config;
    }

    public Account addAccount(String user, String password, String balance, String currency) {
        Account account = new Account(user, password, new BigDecimal(balance), currency);
        accounts.put(user, account);
        return account;
    }

    /** Sends a packet to a client. */
    public void send(String packet, InetSocketAddress to) throws IOException {
        byte[] bytes = packet.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(bytes, bytes.length, to));
    }

    public Switchboard start() {
        Thread thread = new Thread(this::receive, "switchboard");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    @Override
    public void close() {
        socket.close();
    }

    private void receive() {
        byte[] buffer = new byte[8192];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String text = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8);
                InetSocketAddress from = (InetSocketAddress) packet.getSocketAddress();
                if (text.trim().isEmpty()) {
                    send("\r\n", from);
                    continue;
                }
                SipMessage message = new SipMessage(text, from);
                Handler handler = (message.code == 0 ? requests : responses).get(message.method);
                if (handler != null) {
                    handler.handle(message);
                } else if (message.code == 0 && !message.method.equals("ACK")) {
                    send(message.response(501, "Not Implemented", "", ""), from);
                }
            } catch (IOException | RuntimeException e) {
                if (!socket.isClosed()) e.printStackTrace();
            }
        }
    }

    private void configuration(SipMessage m) throws IOException {
        Map<String, String> config = operators.get(m.header("X-Operator-Code"));
        if (config == null) {
            send(m.response(404, "Operator Not Found", "", ""), m.source);
            return;
        }
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : config.entrySet()) {
            body.append(entry.getKey()).append('=').append(entry.getValue()).append("\r\n");
        }
        send(m.response(200, "OK", "Content-Type: text/plain\r\n", body.toString()), m.source);
    }

    private void register(SipMessage m) throws IOException {
        String auth = m.header("Authorization");
        if (!nonces.contains(SipMessage.param(auth, "nonce"))) {
            String nonce = Long.toHexString(random.nextLong());
            nonces.add(nonce);
            send(m.response(401, "Unauthorized", "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + nonce
                    + "\", algorithm=MD5, qop=\"auth\"\r\n", ""), m.source);
            return;
        }
        Account account = accounts.get(SipMessage.param(auth, "username"));
        if (account == null || !SipMessage.param(auth, "response").equals(digest(account.password, auth, m.method))) {
            send(m.response(403, "Forbidden", "", ""), m.source);
            return;
        }
        String expires = m.header("Expires").isEmpty() ? "300" : m.header("Expires");
        account.contact = expires.equals("0") ? null : m.source;
        if (!m.header("X-Push-Id").isEmpty()) account.pushId = m.header("X-Push-Id");
        send(m.response(200, "OK", "Contact: " + m.header("Contact") + "\r\nExpires: " + expires + "\r\nX-Balance: "
                + account.balance.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "\r\nX-Currency: " + account.currency + "\r\n", ""), m.source);
    }

    /** The digest response expected for the Authorization header's values and this password. */
    private static String digest(String password, String auth, String method) {
        String ha1 = md5(SipMessage.param(auth, "username") + ":" + SipMessage.param(auth, "realm") + ":" + password);
        String ha2 = md5(method + ":" + SipMessage.param(auth, "uri"));
        String nonce = SipMessage.param(auth, "nonce");
        String qop = SipMessage.param(auth, "qop");
        return md5(qop.isEmpty() ? ha1 + ":" + nonce + ":" + ha2
                : ha1 + ":" + nonce + ":" + SipMessage.param(auth, "nc") + ":" + SipMessage.param(auth, "cnonce") + ":" + qop + ":" + ha2);
    }

    /** Lowercase hex MD5 of the text's UTF-8 bytes. */
    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        Switchboard switchboard = new Switchboard(args.length > 0 ? Integer.parseInt(args[0]) : 5060);
        new SmsSignupRates(switchboard);
        if (args.length > 1) switchboard.addOperator(args[1], "Switchboard");
        if (args.length > 3) switchboard.addAccount(args[2], args[3], args.length > 4 ? args[4] : "0", args.length > 5 ? args[5] : "USD");
        new Presence(switchboard);
        new Messaging(switchboard);
        Calls calls = new Calls(switchboard);
        System.out.println("Switchboard on 127.0.0.1:" + switchboard.getPort() + "; \"ring USER FROM [video]\" calls a registered user");
        switchboard.start();
        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            calls.video = words.length == 4 && words[3].equals("video");
            if (words.length >= 3 && words[0].equals("ring")) System.out.println(calls.ring(words[1], words[2]) ? "ringing" : "not registered");
        }
        Thread.currentThread().join();
    }
}
