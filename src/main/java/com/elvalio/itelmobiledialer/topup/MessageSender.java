/*
 * Each send method opens a request with start, adds its fields in the order its command's comment
 * gives, and passes the builder to write. write queues the framed bytes on the one writer thread
 * that the whole app shares. TopUpClient owns the socket these methods write to and reads every
 * reply on its own thread, so nothing here waits for an answer. hash supplies the digest that the
 * log-in and log-out requests carry. Because every request goes through the same single-thread
 * executor, requests reach the socket in the order they were submitted, whichever thread sent
 * them.
 */
package com.elvalio.itelmobiledialer.topup;

import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Writes the requests to the top-up server, each framed by MessageBuilder. The protocol's command
 * ids and field types are defined here, once. A reply carries the command id of its request. Ids
 * are int fields and every other value is a string field. The writes run one after another, in
 * the order asked, on a writer thread, since some callers are on the main thread; a caller on
 * another thread waits for its write, so that a disconnect after it comes after the write.
 */
public class MessageSender {
    /** Sent by the server on connecting: FIELD_NONCE. */
    public static final int NONCE = 1;
    /**
     * FIELD_USER, FIELD_HASH (hash of nonce + user + password). Reply: FIELD_CODE ("0" logged
     * in), FIELD_MESSAGE, FIELD_APP_KEY, FIELD_APP_SUFFIX, FIELD_SEPARATOR, FIELD_SUFFIX.
     */
    public static final int LOGIN = 2;
    /** FIELD_APP_KEY. Reply: FIELD_URL (the URL prefix), then FIELD_COUNTRY, FIELD_NAME per country. */
    public static final int COUNTRY_LIST = 3;
    /**
     * FIELD_URL, FIELD_COUNTRY, FIELD_APP_KEY. Reply: FIELD_COUNTRY_CODE (the country's dialling
     * code), FIELD_CURRENCY, then per operator FIELD_OPERATOR, FIELD_NAME, and FIELD_SERVICE,
     * FIELD_NAME per service type of that operator.
     */
    public static final int OPERATOR_LIST = 4;
    /**
     * FIELD_AMOUNT, FIELD_OPERATOR, FIELD_SERVICE, FIELD_APP_KEY, FIELD_URL. Reply: FIELD_CODE
     * ("0" quoted), FIELD_MESSAGE, FIELD_AMOUNT, FIELD_COST, FIELD_COST_CURRENCY.
     */
    public static final int AMOUNT = 5;
    /**
     * FIELD_OPERATOR, FIELD_MOBILE, FIELD_AMOUNT, FIELD_SEPARATOR, FIELD_COUNTRY_CODE (code +
     * separator + suffix). Reply: FIELD_CODE, FIELD_MESSAGE, FIELD_TOP_UP_ID, FIELD_STATUS.
     */
    public static final int TOP_UP = 6;
    /** FIELD_TOP_UP_ID per top-up, FIELD_USER. Reply: FIELD_TOP_UP_ID, FIELD_STATUS per known top-up. */
    public static final int CHECK_STATUS = 7;
    /** FIELD_USER, FIELD_HASH. Reply: FIELD_CODE, then the server closes the connection. */
    public static final int LOGOUT = 8;

    /**
     * These are the field type numbers written in front of each value. TopUpClient.handle switches
     * on the same numbers when it parses replies, so a value changed here affects both directions
     * and must still match the server.
     */
    public static final int FIELD_USER = 1;
    public static final int FIELD_HASH = 2;
    public static final int FIELD_NONCE = 3;
    public static final int FIELD_CODE = 4;
    public static final int FIELD_MESSAGE = 5;
    public static final int FIELD_APP_KEY = 6;
    public static final int FIELD_APP_SUFFIX = 7;
    public static final int FIELD_URL = 8;
    public static final int FIELD_SEPARATOR = 9;
    public static final int FIELD_SUFFIX = 10;
    public static final int FIELD_NAME = 11;
    public static final int FIELD_COUNTRY = 12;
    public static final int FIELD_OPERATOR = 13;
    public static final int FIELD_SERVICE = 14;
    public static final int FIELD_CURRENCY = 15;
    public static final int FIELD_AMOUNT = 16;
    public static final int FIELD_COST = 17;
    public static final int FIELD_COST_CURRENCY = 18;
    public static final int FIELD_MOBILE = 19;
    public static final int FIELD_COUNTRY_CODE = 20;
    public static final int FIELD_TOP_UP_ID = 21;
    /** "1" success, "0" failure, any other value pending. */
    public static final int FIELD_STATUS = 22;

    /**
     * One thread serves every socket, and its tasks run strictly one at a time in submission
     * order. That is what keeps the log-in that connect queues ahead of later requests. The thread
     * is a daemon, so a queued write never holds the process open.
     */
    private static final ExecutorService writer = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "TopUpWriter");
            thread.setDaemon(true);
            return thread;
        }
    });

    /** Country list. */
    public static void send(Socket socket, String appKey) {
        // The reply is not returned. It arrives later on TopUpClient's reader thread, which stores
        // it and broadcasts TOP_UP_COUNTRY_LIST.
        MessageBuilder message = start(COUNTRY_LIST);
        message.addString(FIELD_APP_KEY, appKey);
        write(socket, message);
    }

    /** Operators and their service types of a country. */
    public static void send(Socket socket, String url, int countryId, String appKey) {
        MessageBuilder message = start(OPERATOR_LIST);
        message.addString(FIELD_URL, url);
        message.addInt(FIELD_COUNTRY, countryId);
        message.addString(FIELD_APP_KEY, appKey);
        write(socket, message);
    }

    /** A quote for an amount. */
    public static void send(Socket socket, String amount, int operatorId, int serviceTypeId, String appKey, String url) {
        MessageBuilder message = start(AMOUNT);
        message.addString(FIELD_AMOUNT, amount);
        message.addInt(FIELD_OPERATOR, operatorId);
        message.addInt(FIELD_SERVICE, serviceTypeId);
        message.addString(FIELD_APP_KEY, appKey);
        message.addString(FIELD_URL, url);
        write(socket, message);
    }

    /** Performs the quoted top-up. */
    public static void send(Socket socket, int operatorId, String mobile, String amount, String separator, String countryCode) {
        // Unlike the other requests, this one carries no app key or URL. The separator goes both
        // as its own field and inside countryCode.
        MessageBuilder message = start(TOP_UP);
        message.addInt(FIELD_OPERATOR, operatorId);
        message.addString(FIELD_MOBILE, mobile);
        message.addString(FIELD_AMOUNT, amount);
        message.addString(FIELD_SEPARATOR, separator);
        message.addString(FIELD_COUNTRY_CODE, countryCode);
        write(socket, message);
    }

    /**
     * Sends one FIELD_TOP_UP_ID field per id in array order, then the user field. An empty array
     * sends only the user, and a null array throws NullPointerException before anything is queued.
     * TopUpClient turns each id in the reply into one Status.
     */
    public static void sendStatusQuery(Socket socket, String[] topUpIds, String userName) {
        MessageBuilder message = start(CHECK_STATUS);
        for (String id : topUpIds) {
            message.addString(FIELD_TOP_UP_ID, id);
        }
        message.addString(FIELD_USER, userName);
        write(socket, message);
    }

    /**
     * TopUpClient.connect calls this right after reading the nonce, with hash(nonce + userName +
     * password), before any other request can be queued on the new socket.
     */
    public static void sendLogin(Socket socket, String userName, String hash) {
        MessageBuilder message = start(LOGIN);
        message.addString(FIELD_USER, userName);
        message.addString(FIELD_HASH, hash);
        write(socket, message);
    }

    /**
     * Uses the same fields as the log-in. The server answers and then closes the connection, which
     * makes TopUpClient's reader fail its next read and end the session.
     */
    public static void sendLogout(Socket socket, String userName, String hash) {
        MessageBuilder message = start(LOGOUT);
        message.addString(FIELD_USER, userName);
        message.addString(FIELD_HASH, hash);
        write(socket, message);
    }

    /** Lowercase hex MD5 of the UTF-8 bytes. */
    public static String hash(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                // OR-ing 0x100 forces a third hex digit, so substring(1) keeps a leading zero. For
                // example, byte 0x0A becomes 0x10A, then "10a", then "0a"; byte 0xF3 (-13) is
                // masked to 243, giving "1f3", then "f3". The 16 digest bytes therefore always
                // give 32 digits.
                hex.append(Integer.toString((b & 0xff) | 0x100, 16).substring(1));
            }
            return hex.toString();
        } catch (Exception e) {
            // MD5 and the UTF-8 charset are required on every Java platform, so the checked
            // exceptions are wrapped instead of declared.
            throw new IllegalStateException(e);
        }
    }

    private static MessageBuilder start(int command) {
        MessageBuilder message = new MessageBuilder(command);
        message.writeHeader();
        return message;
    }

    private static void write(final Socket socket, final MessageBuilder message) {
        Future<?> written = writer.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the writer thread. An IOException, such as writing to a closed
                    // socket, is only logged, so the caller learns of a lost request only through
                    // a broadcast that never comes.
                    OutputStream out = socket.getOutputStream();
                    out.write(MessageBuilder.copyPayload(message.getBytes()));
                    out.flush();
                } catch (IOException e) {
                    Log.e("MessageSender", "Top-up request not sent", e);
                }
            }
        });
        // On the main thread the call returns as soon as the write is queued, so the UI never
        // blocks on the network. Any other thread waits for the Future.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            try {
                // get also reports anything else the task threw as an ExecutionException, and that
                // too is only logged.
                written.get();
            } catch (Exception e) {
                Log.e("MessageSender", "Top-up request not sent", e);
            }
        }
    }
}
