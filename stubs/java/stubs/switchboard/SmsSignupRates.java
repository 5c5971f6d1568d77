package stubs.switchboard;

import java.io.IOException;
import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Part of the stand-in switch (see Switchboard): SMS, sign-up and call rates.
 *
 * SMS: an SMS request from a registered account (From, sent from where it registered) to a number
 * (To), the text as body, costs smsPrice and is answered 200 with the new balance (X-Balance,
 * X-Currency); 402 when the balance is short, 400 without number or text, 403 from anyone not
 * registered. What the switch sends to phones (each SMS, each sign-up PIN) is kept in texts, as
 * the phone network would deliver it, with the name it comes from: the sending account, or
 * senderName for the switch's own.
 *
 * Sign-up: SIGNUP to a phone number with X-Signup 100 texts a PIN to that number (the same one
 * until it is used) and is answered 200; 101 with X-Pin checks it: the right PIN makes the number
 * an account with the PIN as password (balance openingBalance) and is answered 200, any other 403;
 * 102 calls the number and speaks the PIN (kept in texts too). No number, or no PIN to call with,
 * is 404. Each answer repeats X-Signup.
 *
 * Sign-up by the phone's own text: the phone network hands the switch what a phone texts
 * (receiveText). "IMEI:<id>" to one of an operator's signupNumbers ties the id to the sender's
 * number. A SIGNUP without a number but with a tied id (X-Imei) stands for that number: 100 is
 * answered 200 with the account name (the number, X-Username) and the PIN (X-Pin) instead of a
 * text; 101 and 102 go as above. An id that no text tied has no number: 404.
 *
 * Rates: RATE to a number is answered 200 with X-Rate, the rate per minute of the longest prefix
 * in rates that starts the number, or 404 when none does.
 */
public class SmsSignupRates {
    public volatile BigDecimal smsPrice = new BigDecimal("0.05");
    /** Balance and currency of an account made by sign-up. */
    public volatile String openingBalance = "0.00", currency = "USD";
    /** Number prefix → rate per minute (decimal). */
    public final Map<String, String> rates = new ConcurrentHashMap<>();
    /** What reached phones, in order: {number, text, sender}. */
    public final List<String[]> texts = new CopyOnWriteArrayList<>();
    /** The name the switch's own texts come from: the operator's, which the app's signup_sms_token names. */
    public volatile String senderName = "SampleDialer";

    private final Switchboard switchboard;
    /** Phone number → the PIN texted to it, until it is used. */
    private final Map<String, String> pins = new ConcurrentHashMap<>();
    /** Device id → the phone number that texted it to a sign-up number. */
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public SmsSignupRates(Switchboard switchboard) {
        this.switchboard = switchboard;
        switchboard.on("SMS", this::sms);
        switchboard.on("SIGNUP", this::signup);
        switchboard.on("RATE", this::rate);
    }

    private static String balance(Switchboard.Account account) {
        return "X-Balance: " + account.balance.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()
                + "\r\nX-Currency: " + account.currency + "\r\n";
    }

    private void sms(SipMessage m) throws IOException {
        Switchboard.Account account = switchboard.accounts.get(m.user("From"));
        if (account == null || !m.source.equals(account.contact)) {
            switchboard.send(m.response(403, "Forbidden", "", ""), m.source);
            return;
        }
        String number = m.user("To");
        int status = 200;
        synchronized (account) {
            if (number.isEmpty() || m.body.isEmpty()) {
                status = 400;
            } else if (account.balance.compareTo(smsPrice) < 0) {
                status = 402;
            } else {
                account.balance = account.balance.subtract(smsPrice);
                texts.add(new String[] {number, m.body, account.user});
            }
        }
        String reason = status == 200 ? "OK" : status == 402 ? "Payment Required" : "Bad Request";
        switchboard.send(m.response(status, reason, balance(account), ""), m.source);
    }

    /** A text that a phone sent, handed on by the phone network. */
    public void receiveText(String from, String to, String text) {
        for (Map<String, String> config : switchboard.operators.values()) {
            if (text.startsWith("IMEI:") && Arrays.asList(config.getOrDefault("signupNumbers", "").split(",")).contains(to)) {
                devices.put(text.substring(5), from);
            }
        }
    }

    private void signup(SipMessage m) throws IOException {
        String type = m.header("X-Signup"), number = m.user("To"), pin = m.header("X-Pin"), extra = "";
        boolean byDevice = number.isEmpty() && devices.containsKey(m.header("X-Imei"));
        if (byDevice) number = devices.get(m.header("X-Imei"));
        int status = 404;
        if (!number.isEmpty() && type.equals("100")) {
            String sent = pins.computeIfAbsent(number, n -> String.valueOf(1000 + random.nextInt(9000)));
            if (byDevice) extra = "X-Username: " + number + "\r\nX-Pin: " + sent + "\r\n";
            else texts.add(new String[] {number, "Your sign-up PIN is " + sent, senderName});
            status = 200;
        } else if (!number.isEmpty() && type.equals("101")) {
            Switchboard.Account account = switchboard.accounts.get(number);
            if (pin.equals(pins.get(number))) {
                pins.remove(number);
                if (account == null) switchboard.addAccount(number, pin, openingBalance, currency);
                else account.password = pin;
                status = 200;
            } else {
                status = account != null && !pin.isEmpty() && pin.equals(account.password) ? 200 : 403;
            }
        } else if (type.equals("102") && pins.containsKey(number)) {
            texts.add(new String[] {number, "Call: your sign-up PIN is " + pins.get(number), senderName});
            status = 200;
        }
        String reason = status == 200 ? "OK" : status == 403 ? "Forbidden" : "Not Found";
        switchboard.send(m.response(status, reason, "X-Signup: " + type + "\r\n" + extra, ""), m.source);
    }

    private void rate(SipMessage m) throws IOException {
        String number = m.user("To"), rate = null;
        int longest = -1;
        for (Map.Entry<String, String> entry : rates.entrySet()) {
            if (number.startsWith(entry.getKey()) && entry.getKey().length() > longest) {
                longest = entry.getKey().length();
                rate = entry.getValue();
            }
        }
        if (rate == null) {
            switchboard.send(m.response(404, "Not Found", "", ""), m.source);
        } else {
            switchboard.send(m.response(200, "OK", "X-Rate: " + rate + "\r\n", ""), m.source);
        }
    }
}
