/*
 * Keeps one session per process. start records the account and address, and connect opens the
 * socket and logs in. Screens then send requests through MessageSender on getSocket() and read the
 * public fields after each broadcast. Only the reader thread fills those fields, and handle builds
 * each reply into fresh objects before swapping them in, so a reply never half-overwrites the
 * previous one. The loggedIn latch joins the threads: connect arms it, the reader releases it on
 * the log-in reply or when the session ends, and loadData waits on it.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The session with the top-up server (MessageSender has the protocol): one TCP connection, logged
 * in with the nonce the server opens with, and a reader thread that keeps the last reply of each
 * kind in the fields below and then tells the screens with a global broadcast, action
 * ACTION_PREFIX + LOGIN_FAILED, TOP_UP_COUNTRY_LIST, TOP_UP_OPERATOR_LIST, TOP_UP_AMOUNT, TOP_UP or
 * TOP_UP_CHECK_STATUS.
 */
public class TopUpClient {
    public static final String ACTION_PREFIX = "com.elvalio.itelmobiledialer.topup.";
    /**
     * In milliseconds. It bounds the connect, the wait for the server's opening message and
     * loadData's wait for the log-in reply.
     */
    private static final int TIMEOUT = 10000;

    /** Set by start, once the account and the server's address are known. */
    public static boolean topUpEnabled = false;
    /** The progress dialog the screens share; never null once getInstance has returned. */
    public static ProgressDialog progressDialog;
    public static String userName, password;
    /** Given at log-in: the top-up request sends the country code + separator + suffix. */
    public static String separator, suffix;
    private static String host;
    private static int port;
    private static TopUpClient instance;

    public static class Countries {
        public List<TopUpEntry> list = new ArrayList<TopUpEntry>();
        /** urlPrefix starts the requests' URL; code is the dialling code of the country whose operators came last. */
        public String urlPrefix, code;
    }

    public static class Operators {
        public List<TopUpEntry> list = new ArrayList<TopUpEntry>();
        /** The service types of each operator, in the order of list. */
        public List<List<TopUpEntry>> serviceTypes = new ArrayList<List<TopUpEntry>>();
        public String currency;
    }

    public static class Amount {
        public String value, cost, costCurrency;
    }

    /** code "0" is success, else message tells why; id and status are those of a top-up. */
    public static class Result {
        public String code, message, id, status;
    }

    /** The status of the top-up whose id is code. */
    public static class Status {
        public String code, status;
    }

    /**
     * appKey and appSuffix come from the log-in reply, and nonce from the server's opening
     * message. handle sets each in place as soon as its field is read.
     */
    public String appKey, appSuffix, nonce;
    public Countries countries;
    public Operators operators;
    public Amount amount;
    public Result result;
    public List<Status> statusList = new ArrayList<Status>();

    private final Context context;
    private Socket socket;
    /**
     * Starts released, so loadData returns at once if connect never ran. connect replaces it with
     * a fresh one-count latch for each session.
     */
    private CountDownLatch loggedIn = new CountDownLatch(0);

    private TopUpClient(Context context) {
        this.context = context;
    }

    /**
     * The client keeps the application context, so it outlives the calling screen. progressDialog
     * is created once, with the first caller's context, and handed to later callers as is.
     */
    public static synchronized TopUpClient getInstance(Context context) {
        if (instance == null) {
            instance = new TopUpClient(context.getApplicationContext());
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
        }
        return instance;
    }

    public static void start(String user, String password, String host, int port) {
        userName = user;
        TopUpClient.password = password;
        TopUpClient.host = host;
        TopUpClient.port = port;
        topUpEnabled = true;
    }

    /**
     * Connects, takes the server's nonce and sends the log-in; the reply is read by the reader
     * thread. Requests sent after this return are written after the log-in.
     */
    public synchronized void connect() {
        // A call while the socket is open does nothing, so several screens may call connect.
        if (isConnected()) {
            return;
        }
        try {
            final Socket socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), TIMEOUT);
            // The timeout covers the nonce read. setSoTimeout(0) afterwards lets the reader wait
            // indefinitely between replies.
            socket.setSoTimeout(TIMEOUT);
            final DataInputStream in = new DataInputStream(socket.getInputStream());
            // The server speaks first, and handle stores its FIELD_NONCE in nonce before the hash
            // below uses it.
            handle(readMessage(in));
            socket.setSoTimeout(0);
            // Armed before the log-in goes out, so the reply's countDown in handle releases this
            // session's latch.
            loggedIn = new CountDownLatch(1);
            // Published before sendLogin, so requests that callers queue from now on pass through
            // the same writer thread behind the log-in.
            this.socket = socket;
            MessageSender.sendLogin(socket, userName, MessageSender.hash(nonce + userName + password));
            new Thread("TopUpReader") {
                @Override
                public void run() {
                    read(socket, in);
                }
            }.start();
        } catch (Exception e) {
            // A failure before the socket is published leaves socket null, so isConnected and
            // loadData return false.
            Log.e("TopUpClient", "Cannot connect to the top-up server", e);
        }
    }

    /**
     * Waits for the log-in reply, which brings the app key and URL suffix the requests carry.
     * Returns whether the session is logged in.
     */
    public boolean loadData() {
        try {
            loggedIn.await(TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // The result of await is not used; the count is read instead. A timeout leaves the count
        // at 1, and a refused log-in counts down only after disconnect, so both cases return
        // false.
        return isConnected() && loggedIn.getCount() == 0;
    }

    /**
     * Closing the socket makes the reader's blocked read fail. The reader's finally then finds
     * this.socket already null and skips a second close.
     */
    public synchronized void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e("TopUpClient", "Close failed", e);
            }
            socket = null;
        }
    }

    public synchronized boolean isConnected() {
        return socket != null && !socket.isClosed();
    }

    public synchronized Socket getSocket() {
        return socket;
    }

    /**
     * Loops until a read fails, normally because either side closed the socket. The finally runs
     * however the loop ends.
     */
    private void read(Socket socket, DataInputStream in) {
        try {
            while (true) {
                handle(readMessage(in));
            }
        } catch (IOException e) {
            Log.d("TopUpClient", "Top-up session ended: " + e);
        } finally {
            synchronized (this) {
                // The identity check keeps a late-ending old reader from closing a newer session's
                // socket.
                if (this.socket == socket) {
                    disconnect();
                }
            }
            loggedIn.countDown();
        }
    }

    private static byte[] readMessage(DataInputStream in) throws IOException {
        byte[] message = new byte[4];
        in.readFully(message);
        // The 4-byte header holds the total length, header included, as read by readLength. The
        // array is resized to that length and the rest is read in after the header; for example, a
        // length of 10 reads 6 more bytes.
        message = Arrays.copyOf(message, MessageBuilder.readLength(message));
        in.readFully(message, 4, message.length - 4);
        return message;
    }

    /** Reads the fields of one reply into new objects, then puts them in place and tells the screens. */
    private void handle(byte[] message) throws IOException {
        int command = MessageBuilder.readType(message);
        Countries countries = new Countries();
        Operators operators = new Operators();
        Amount amount = new Amount();
        Result result = new Result();
        List<Status> statusList = new ArrayList<Status>();
        List<TopUpEntry> named = null;
        int id = 0;
        String countryCode = null;

        // Each field is a 2-byte type, a 2-byte length and that many value bytes, starting after
        // the header. For example, a 3-byte name advances at by 7.
        for (int at = 4; at < message.length; ) {
            int type = MessageBuilder.readUnsignedShort(message, at);
            int length = MessageBuilder.readUnsignedShort(message, at + 2);
            String text = new String(message, at + 4, length, "ISO-8859-1");
            // Ids arrive as 2-byte unsigned values. A field of any other length yields 0, which
            // only the id cases use.
            int number = length == 2 ? MessageBuilder.readUnsignedShort(message, at + 4) : 0;
            at += 4 + length;

            switch (type) {
                case MessageSender.FIELD_NONCE: nonce = text; break;
                case MessageSender.FIELD_CODE: result.code = text; break;
                case MessageSender.FIELD_MESSAGE: result.message = text; break;
                case MessageSender.FIELD_APP_KEY: appKey = text; break;
                case MessageSender.FIELD_APP_SUFFIX: appSuffix = text; break;
                case MessageSender.FIELD_SEPARATOR: separator = text; break;
                case MessageSender.FIELD_SUFFIX: suffix = text; break;
                case MessageSender.FIELD_URL: countries.urlPrefix = text; break;
                case MessageSender.FIELD_COUNTRY_CODE: countryCode = text; break;
                case MessageSender.FIELD_CURRENCY: operators.currency = text; break;
                case MessageSender.FIELD_AMOUNT: amount.value = text; break;
                case MessageSender.FIELD_COST: amount.cost = text; break;
                case MessageSender.FIELD_COST_CURRENCY: amount.costCurrency = text; break;
                // An id field sets which list and id the next FIELD_NAME joins, so each name must
                // follow its id field.
                case MessageSender.FIELD_COUNTRY:
                    id = number;
                    named = countries.list;
                    break;
                case MessageSender.FIELD_OPERATOR:
                    id = number;
                    named = operators.list;
                    // Each operator opens its own service-type list, which keeps serviceTypes
                    // index-aligned with operators.list.
                    operators.serviceTypes.add(new ArrayList<TopUpEntry>());
                    break;
                case MessageSender.FIELD_SERVICE:
                    id = number;
                    named = operators.serviceTypes.get(operators.serviceTypes.size() - 1);
                    break;
                case MessageSender.FIELD_NAME:
                    named.add(new TopUpEntry(id, text));
                    break;
                case MessageSender.FIELD_TOP_UP_ID:
                    // In a status reply, each id starts a new Status that the following
                    // FIELD_STATUS fills. In other replies, id and status go to the single result.
                    if (command == MessageSender.CHECK_STATUS) {
                        statusList.add(new Status());
                        statusList.get(statusList.size() - 1).code = text;
                    } else {
                        result.id = text;
                    }
                    break;
                case MessageSender.FIELD_STATUS:
                    if (command == MessageSender.CHECK_STATUS) {
                        statusList.get(statusList.size() - 1).status = text;
                    } else {
                        result.status = text;
                    }
                    break;
            }
        }

        // Only the object owned by this reply kind is swapped in. A nonce reply has no case here
        // and keeps just the fields set in the loop.
        switch (command) {
            case MessageSender.LOGIN:
                // A refused log-in closes the socket before the latch is released, so loadData
                // reports false.
                if (!"0".equals(result.code)) {
                    Log.w("TopUpClient", "Log-in refused: " + result.message);
                    disconnect();
                    broadcast("LOGIN_FAILED");
                }
                loggedIn.countDown();
                break;
            case MessageSender.COUNTRY_LIST:
                this.countries = countries;
                broadcast("TOP_UP_COUNTRY_LIST");
                break;
            case MessageSender.OPERATOR_LIST:
                this.countries.code = countryCode;
                this.operators = operators;
                broadcast("TOP_UP_OPERATOR_LIST");
                break;
            case MessageSender.AMOUNT:
                this.amount = amount;
                // The quote's code and message replace result too, so a screen reads both amount
                // and result after TOP_UP_AMOUNT.
                this.result = result;
                broadcast("TOP_UP_AMOUNT");
                break;
            case MessageSender.TOP_UP:
                this.result = result;
                broadcast("TOP_UP");
                break;
            case MessageSender.CHECK_STATUS:
                this.statusList = statusList;
                broadcast("TOP_UP_CHECK_STATUS");
                break;
        }
    }

    private void broadcast(String action) {
        context.sendBroadcast(new Intent(ACTION_PREFIX + action));
    }
}
