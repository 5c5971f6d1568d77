/*
 * start() accepts connections on a daemon thread and serves each on its own daemon thread; close()
 * ends the accept loop. A session keeps its own nonce, logged-in user and last quote: every frame
 * is read as a 4-byte header, grown to the length MessageBuilder.readLength gives, then filled,
 * and any command before a successful LOGIN ends the session. Each TOP_UP uses the quote up and
 * clears it. The topUps map is shared by all sessions, and top-ups take from a balance under the
 * account's lock. For example, 1500 NGN quotes 1500 × 1.05 / 1500 = 1.05 USD.
 */
package stubs.topup;

import com.elvalio.itelmobiledialer.topup.MessageBuilder;

import stubs.switchboard.Switchboard;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import static com.elvalio.itelmobiledialer.topup.MessageSender.*;

/**
 * Stand-in for the mobile top-up server that topup.TopUpClient talks to: TCP on 127.0.0.1, framed
 * by topup.MessageBuilder with topup.MessageSender's command ids and field types. Each connection
 * opens with a nonce; the log-in is checked against the switch's accounts. It
 * lists its countries, each country's operators and their service types, quotes an amount in the
 * country's currency as US dollars at the country's rate plus a 5% fee, performs the quoted
 * top-up under a new id and keeps its status: pending ("2") until a status query asks for it, then
 * success ("1") for a number of 6 to 15 digits whose cost the account's balance on the switch
 * covers, taken from it as the top-up is performed, failure ("0") else. A top-up that does not
 * match the session's last quote fails at once. Log-out closes the connection.
 * Run alone: java -cp target/classes:target/test-classes stubs.topup.TopUpServer [port [user password]]
 */
public class TopUpServer implements Closeable {
    public static final String PENDING = "2";
    private static final BigDecimal FEE = new BigDecimal("1.05");
    private static final String APP_KEY = "stand-in-key", APP_SUFFIX = "&format=tlv", SEPARATOR = "|", SUFFIX = "app";
    /** Id, name, dialling code, currency, units of it per US dollar. */
    private static final String[][] COUNTRIES = {
            {"3", "Nigeria", "234", "NGN", "1500"},
            {"1", "Bangladesh", "880", "BDT", "110"},
            {"4", "Mexico", "52", "MXN", "17"},
            {"2", "India", "91", "INR", "83"},
    };
    /** Operator i of country c has id c * 10 + i + 1 and the name of the country and this word. */
    private static final String[] OPERATORS = {"Telecom", "Mobile", "Cell"};
    private static final String[] SERVICES = {"Prepaid", "Postpaid"};

    /** A top-up performed: its account, number, status and the status it settles to. */
    public static class TopUp {
        public final String user, number;
        public volatile String status;
        final String settlesTo;

        TopUp(String user, String number, String status, String settlesTo) {
            this.user = user;
            this.number = number;
            this.status = status;
            this.settlesTo = settlesTo;
        }
    }

    /** Top-up id → top-up. */
    public final Map<String, TopUp> topUps = new ConcurrentHashMap<>();
    private final Map<String, Switchboard.Account> accounts;
    private final ServerSocket server;
    private final AtomicInteger nextId = new AtomicInteger(1000);
    private final SecureRandom random = new SecureRandom();

    /** Binds 127.0.0.1 at the port (0: any free port); accounts are the switch's, by user. */
    public TopUpServer(int port, Map<String, Switchboard.Account> accounts) throws IOException {
        this.accounts = accounts;
        server = new ServerSocket();
        server.bind(new InetSocketAddress("127.0.0.1", port));
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public TopUpServer start() {
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread session = new Thread(() -> serve(socket), "TopUpSession");
                    session.setDaemon(true);
                    session.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "TopUpServer");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    /** One received message: its command and its fields in order. */
    private static class Request {
        final int command;
        final List<Integer> types = new ArrayList<>();
        final List<String> values = new ArrayList<>();

        Request(byte[] message) {
            command = MessageBuilder.readType(message);
            for (int at = 4; at < message.length; ) {
                int length = MessageBuilder.readUnsignedShort(message, at + 2);
                types.add(MessageBuilder.readUnsignedShort(message, at));
                values.add(new String(message, at + 4, length, StandardCharsets.ISO_8859_1));
                at += 4 + length;
            }
        }

        String text(int type) {
            int i = types.indexOf(type);
            return i < 0 ? "" : values.get(i);
        }

        int number(int type) {
            String value = text(type);
            return value.length() == 2 ? value.charAt(0) << 8 | value.charAt(1) : -1;
        }
    }

    private void serve(Socket socket) {
        String nonce = Long.toHexString(random.nextLong());
        String user = null;
        String[] quote = null;
        try (Socket closing = socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            MessageBuilder reply = reply(NONCE);
            reply.addString(FIELD_NONCE, nonce);
            send(out, reply);
            while (true) {
                byte[] message = new byte[4];
                in.readFully(message);
                message = Arrays.copyOf(message, MessageBuilder.readLength(message));
                in.readFully(message, 4, message.length - 4);
                Request request = new Request(message);
                if (user == null && request.command != LOGIN) {
                    return;
                }
                reply = reply(request.command);
                switch (request.command) {
                    case LOGIN:
                        Switchboard.Account account = accounts.get(request.text(FIELD_USER));
                        boolean known = account != null && hash(nonce + account.user + account.password).equals(request.text(FIELD_HASH));
                        reply.addString(FIELD_CODE, known ? "0" : "1");
                        reply.addString(FIELD_MESSAGE, known ? "Logged in" : "Wrong user name or password");
                        if (known) {
                            user = request.text(FIELD_USER);
                            reply.addString(FIELD_APP_KEY, APP_KEY);
                            reply.addString(FIELD_APP_SUFFIX, APP_SUFFIX);
                            reply.addString(FIELD_SEPARATOR, SEPARATOR);
                            reply.addString(FIELD_SUFFIX, SUFFIX);
                        }
                        send(out, reply);
                        if (!known) {
                            return;
                        }
                        break;
                    case COUNTRY_LIST:
                        reply.addString(FIELD_URL, urlPrefix());
                        for (String[] country : COUNTRIES) {
                            reply.addInt(FIELD_COUNTRY, Integer.parseInt(country[0]));
                            reply.addString(FIELD_NAME, country[1]);
                        }
                        send(out, reply);
                        break;
                    case OPERATOR_LIST:
                        String[] country = country(request.number(FIELD_COUNTRY));
                        reply.addString(FIELD_COUNTRY_CODE, country == null ? "" : country[2]);
                        reply.addString(FIELD_CURRENCY, country == null ? "" : country[3]);
                        for (int i = 0; country != null && i < OPERATORS.length; i++) {
                            reply.addInt(FIELD_OPERATOR, Integer.parseInt(country[0]) * 10 + i + 1);
                            reply.addString(FIELD_NAME, country[1] + " " + OPERATORS[i]);
                            for (int s = 0; s < services(i); s++) {
                                reply.addInt(FIELD_SERVICE, s + 1);
                                reply.addString(FIELD_NAME, SERVICES[s]);
                            }
                        }
                        send(out, reply);
                        break;
                    case AMOUNT:
                        quote = quote(request, reply);
                        send(out, reply);
                        break;
                    case TOP_UP:
                        topUp(request, quote, user, reply);
                        quote = null;
                        send(out, reply);
                        break;
                    case CHECK_STATUS:
                        for (int i = 0; i < request.types.size(); i++) {
                            TopUp topUp = topUps.get(request.values.get(i));
                            if (request.types.get(i) == FIELD_TOP_UP_ID && topUp != null && topUp.user.equals(user)) {
                                topUp.status = topUp.settlesTo;
                                reply.addString(FIELD_TOP_UP_ID, request.values.get(i));
                                reply.addString(FIELD_STATUS, topUp.status);
                            }
                        }
                        send(out, reply);
                        break;
                    case LOGOUT:
                        boolean valid = request.text(FIELD_HASH).equals(hash(nonce + user + accounts.get(user).password));
                        reply.addString(FIELD_CODE, valid ? "0" : "1");
                        send(out, reply);
                        if (valid) {
                            return;
                        }
                        break;
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private String urlPrefix() {
        return "http://127.0.0.1:" + getPort() + "/topup?key=";
    }

    private static String[] country(int id) {
        for (String[] country : COUNTRIES) {
            if (Integer.parseInt(country[0]) == id) {
                return country;
            }
        }
        return null;
    }

    /** The middle operator has prepaid only, the others both service types. */
    private static int services(int operator) {
        return operator == 1 ? 1 : SERVICES.length;
    }

    /** Puts the quote's fields in reply; returns operator id, amount and cost when quoted, else null. */
    private String[] quote(Request request, MessageBuilder reply) {
        int operator = request.number(FIELD_OPERATOR);
        String[] country = country(operator / 10);
        BigDecimal amount;
        try {
            amount = new BigDecimal(request.text(FIELD_AMOUNT).trim());
        } catch (NumberFormatException e) {
            amount = BigDecimal.ZERO;
        }
        String refusal = null;
        if (!request.text(FIELD_APP_KEY).equals(APP_KEY) || !request.text(FIELD_URL).equals(urlPrefix() + APP_KEY + APP_SUFFIX)) {
            refusal = "Request not allowed";
        } else if (country == null || operator % 10 < 1 || operator % 10 > OPERATORS.length
                || request.number(FIELD_SERVICE) < 1 || request.number(FIELD_SERVICE) > services(operator % 10 - 1)) {
            refusal = "Unknown operator or service type";
        } else if (amount.signum() <= 0) {
            refusal = "Invalid amount";
        }
        reply.addString(FIELD_CODE, refusal == null ? "0" : "1");
        reply.addString(FIELD_MESSAGE, refusal == null ? "Quoted" : refusal);
        if (refusal != null) {
            return null;
        }
        String value = amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
        String cost = amount.multiply(FEE).divide(new BigDecimal(country[4]), 2, RoundingMode.HALF_UP).toPlainString();
        reply.addString(FIELD_AMOUNT, value);
        reply.addString(FIELD_COST, cost);
        reply.addString(FIELD_COST_CURRENCY, "USD");
        return new String[] {String.valueOf(operator), value, cost};
    }

    /** Performs the top-up under a new id: pending when it matches the quote, failed else. */
    private void topUp(Request request, String[] quote, String user, MessageBuilder reply) {
        String id = String.valueOf(nextId.incrementAndGet());
        int operator = request.number(FIELD_OPERATOR);
        String[] country = country(operator / 10);
        String[] code = request.text(FIELD_COUNTRY_CODE).split(java.util.regex.Pattern.quote(request.text(FIELD_SEPARATOR)));
        String mobile = request.text(FIELD_MOBILE);
        boolean matches = quote != null && quote[0].equals(String.valueOf(operator)) && quote[1].equals(request.text(FIELD_AMOUNT))
                && country != null && code[0].equals(country[2]);
        String number = "+" + code[0] + mobile;
        Switchboard.Account account = accounts.get(user);
        boolean paid;
        synchronized (account) {
            paid = matches && mobile.matches("[0-9]{6,15}") && account.balance.compareTo(new BigDecimal(quote[2])) >= 0;
            if (paid) {
                account.balance = account.balance.subtract(new BigDecimal(quote[2]));
            }
        }
        TopUp topUp = new TopUp(user, number, matches ? PENDING : "0", paid ? "1" : "0");
        topUps.put(id, topUp);
        reply.addString(FIELD_CODE, matches ? "0" : "1");
        reply.addString(FIELD_MESSAGE, matches ? "Top-up of " + quote[1] + " " + country[3] + " to " + number + " is being processed"
                : "The top-up does not match the quote");
        reply.addString(FIELD_TOP_UP_ID, id);
        reply.addString(FIELD_STATUS, topUp.status);
    }

    private static MessageBuilder reply(int command) {
        MessageBuilder message = new MessageBuilder(command);
        message.writeHeader();
        return message;
    }

    private static void send(OutputStream out, MessageBuilder message) throws IOException {
        out.write(MessageBuilder.copyPayload(message.getBytes()));
        out.flush();
    }

    public static void main(String[] args) throws Exception {
        Switchboard switchboard = new Switchboard(0);
        if (args.length > 2) {
            switchboard.addAccount(args[1], args[2], "10.00", "USD");
        }
        TopUpServer server = new TopUpServer(args.length > 0 ? Integer.parseInt(args[0]) : 0, switchboard.accounts).start();
        System.out.println("Top-up server on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }
}
