/*
 * Each request's query and body parameters are merged into one map, body last, and the path picks
 * the handler while the instance is locked, the same lock paid() takes, so the plain maps,
 * subscriptions and balances change one request at a time here. A byte[] reply goes out as
 * image/jpeg, any other as text/html, and an unknown path gives 404 with the body "null". check()
 * accepts a nonce only for the user it was issued to, and the nonce stays usable afterwards. A
 * lapsed package is renewed or dropped by subscription() only when a package request reads it, and
 * credited references keep a payment from counting twice.
 */
package stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.switchboard.Presence;
import stubs.switchboard.Switchboard;

/**
 * Stand-in for the operator's billing and profile-picture web services, for runs and tests on
 * this machine: an HTTP server on 127.0.0.1 answering what the app calls under billingUrl
 * (api/checkRate.jsp, api/rechargeByAPI.jsp, api/packageApi.jsp, api/addFundAPI.jsp) and at
 * profilePictureBaseUrl, for the accounts of a stand-in switch in the same process, whose balances
 * it charges and credits. Signed requests go as the app sends them: a first request without a nonce
 * gets "status=110,nonce=N", the next carries N and md5(N + user + password).
 *
 * Rates (prefix → rate per minute), in-app purchase amounts (sku → amount), packages and vouchers
 * (card number → value; each recharges once) are what is put into its fields. An in-app purchase
 * or PayPal payment is credited only after paid(...) says the payment provider took it.
 * configure(...) points an operator's configuration (Switchboard.addOperator's) at this server.
 * An uploaded picture becomes the account's pictureHash, which the switch's presence sends on.
 */
public class WebServices implements Closeable {

    /** A package to subscribe to: its free minutes to a destination, for a price, for some days. */
    public static class Plan {
        public final int code;
        public final String name, rate;
        public final int minutes, days;
        public final BigDecimal price;

        public Plan(int code, String name, int minutes, String rate, String price, int days) {
            this.code = code;
            this.name = name;
            this.minutes = minutes;
            this.rate = rate;
            this.price = new BigDecimal(price);
            this.days = days;
        }
    }

    /** An account's current package: valid through the end day. */
    public static class Subscription {
        public final Plan plan;
        public final LocalDate start;
        public LocalDate end;
        public int minutesLeft;
        public boolean autoRenew;

        Subscription(Plan plan) {
            this.plan = plan;
            start = LocalDate.now();
            end = start.plusDays(plan.days);
            minutesLeft = plan.minutes;
        }
    }

    private static final DateTimeFormatter HISTORY_TIME = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** Number prefix → rate per minute; may be the switch's own (SmsSignupRates.rates). */
    public Map<String, String> rates = new LinkedHashMap<>();
    /** In-app product id → amount it credits. */
    public final Map<String, String> amounts = new LinkedHashMap<>();
    public final List<Plan> plans = new ArrayList<>();
    /** Voucher card number → value; taken out when used. */
    public final Map<String, BigDecimal> vouchers = new HashMap<>();
    /** User → package. */
    public final Map<String, Subscription> subscriptions = new HashMap<>();

    private final Switchboard switchboard;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    /** Nonce → the user it was given to. */
    private final Map<String, String> nonces = new HashMap<>();
    /** Transaction reference → amount and currency the payment provider took. */
    private final Map<String, String[]> payments = new HashMap<>();
    private final Set<String> credited = new HashSet<>();
    /** User → history lines, newest first. */
    private final Map<String, List<String>> history = new HashMap<>();
    /** Picture hash → JPEG; an account's own is its pictureHash. */
    private final Map<String, byte[]> pictures = new HashMap<>();
    /** Told when an account's picture changes, so its watchers get the new hash; null: nobody. */
    public volatile Presence presence;

    /** Binds 127.0.0.1 at a free port; balances are those of the switch's accounts. */
    public WebServices(Switchboard switchboard) throws IOException {
        this.switchboard = switchboard;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    public String getBillingUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public String getPictureUrl() {
        return getBillingUrl() + "picture";
    }

    /** Sets billingUrl and profilePictureBaseUrl in an operator's configuration; returns it. */
    public Map<String, String> configure(Map<String, String> config) {
        config.put("billingUrl", getBillingUrl());
        config.put("profilePictureBaseUrl", getPictureUrl());
        return config;
    }

    /** The payment provider took this payment (a purchase token or PayPal reference). */
    public synchronized void paid(String transactionRef, String amount, String currency) {
        payments.put(transactionRef, new String[] {amount, currency});
    }

    public WebServices start() {
        server.start();
        return this;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> p = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), p);
        if (type.startsWith("multipart/form-data")) {
            parseMultipart(body, type, p, files);
        } else {
            parseForm(new String(body, StandardCharsets.ISO_8859_1), p);
        }
        Object reply;
        synchronized (this) {
            switch (exchange.getRequestURI().getPath()) {
                case "/api/checkRate.jsp": reply = rate(p); break;
                case "/api/rechargeByAPI.jsp": reply = rechargeByApi(p); break;
                case "/api/packageApi.jsp": reply = packages(p); break;
                case "/api/addFundAPI.jsp": reply = addFund(p); break;
                case "/picture": reply = picture(p, files); break;
                default: reply = null;
            }
        }
        byte[] bytes = reply instanceof byte[] ? (byte[]) reply : String.valueOf(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply instanceof byte[] ? "image/jpeg" : "text/html");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String rate(Map<String, String> p) {
        if (!switchboard.accounts.containsKey(String.valueOf(p.get("username")))) return "invalid Rate Plan ID";
        String number = String.valueOf(p.get("dialedNumber")).replaceAll("\\D", "").replaceFirst("^00", "");
        String best = null;
        for (String prefix : rates.keySet()) {
            if (number.startsWith(prefix) && (best == null || prefix.length() > best.length())) best = prefix;
        }
        return best == null ? "not found" : rates.get(best) + "<br/>" + best;
    }

    private String rechargeByApi(Map<String, String> p) {
        if (!"getPossibleAmount".equals(p.get("paymentType"))) return credit(p, "In-App Purchase", "Google Play");
        StringBuilder list = new StringBuilder("sku,amount");
        for (Map.Entry<String, String> entry : amounts.entrySet()) {
            list.append("<br/>").append(entry.getKey()).append(',').append(entry.getValue());
        }
        return list.toString();
    }

    /** Credits a payment the provider took, once: "0<br/>balance", else "status=code". */
    private String credit(Map<String, String> p, String type, String by) {
        Switchboard.Account account = switchboard.accounts.get(String.valueOf(p.get("CustomerID")));
        String ref = p.get("Transaction_Ref");
        BigDecimal amount = decimal(p.get("Amount"));
        if (account == null) return "status=109";
        if (ref == null || amount == null) return "status=105";
        String[] payment = payments.get(ref);
        if (payment == null) return "status=120";
        if (credited.contains(ref)) return "status=125";
        if (amount.compareTo(new BigDecimal(payment[0])) != 0) return "status=123";
        if (!payment[1].equalsIgnoreCase(p.get("Currency"))) return "status=124";
        credited.add(ref);
        account.balance = account.balance.add(amount);
        record(account.user, type, amount, by);
        return "0<br/>" + account.balance.toPlainString();
    }

    private String packages(Map<String, String> p) {
        String user = p.get("user");
        String nonce = p.get("nonce");
        if (nonce == null || nonce.isEmpty()) return nonce(user, 110);
        int code = check(user, nonce, p.get("password"));
        if (code != 0) return "status=" + code + "<br/>Not authorised";
        Switchboard.Account account = switchboard.accounts.get(user);
        Subscription current = subscription(account);
        switch (String.valueOf(p.get("type"))) {
            case "getAvailablePackage": {
                StringBuilder rows = new StringBuilder("status=0<br/>code,id,price,duration,extra,expiry,deactivateTime,period");
                LocalDateTime now = LocalDateTime.now().withNano(0);
                for (Plan plan : plans) {
                    rows.append("<br/>").append(plan.code).append(',').append(plan.name).append(':').append(plan.minutes)
                            .append(':').append(plan.rate).append(',').append(plan.price).append(',').append(plan.price)
                            .append(",,").append(now.format(TIME)).append(',').append(now.plusDays(plan.days).format(TIME))
                            .append(',').append(plan.days);
                }
                return rows.toString();
            }
            case "getSubscribedPackage": {
                String header = "status=0<br/>id,duration,expiry,deactivateTime,extra,availableMinutes";
                if (current == null) return header;
                Plan plan = current.plan;
                return header + "<br/>" + plan.name + ":" + plan.minutes + ":" + plan.rate + "," + plan.price + ","
                        + current.start.atStartOfDay().format(TIME) + "," + current.end + "," + plan.code + ","
                        + current.minutesLeft + "<br/>" + plan.name + "<br/>" + current.minutesLeft + " mins";
            }
            case "subscribePackageID": {
                Plan plan = null;
                for (Plan each : plans) {
                    if (String.valueOf(each.code).equals(p.get("packageID"))) plan = each;
                }
                if (plan == null) return "status=114<br/>No such package";
                if (account.balance.compareTo(plan.price) < 0) return "status=120<br/>Insufficient balance";
                account.balance = account.balance.subtract(plan.price);
                Subscription subscription = new Subscription(plan);
                subscriptions.put(user, subscription);
                return "status=0<br/>Subscribed to " + plan.name + " until " + subscription.end;
            }
            case "updateAutoRenewStatus": {
                if (current == null) return "status=114<br/>No package";
                String value = String.valueOf(p.get("autorenew"));
                current.autoRenew = value.equals("1") || !value.equals("0") && !current.autoRenew;
                return "status=0<br/>Auto renew " + (current.autoRenew ? "on" : "off");
            }
            default:
                return "status=114<br/>Unknown type";
        }
    }

    /** The account's package after its end day: renewed from the balance if it auto-renews, else gone. */
    private Subscription subscription(Switchboard.Account account) {
        Subscription current = subscriptions.get(account.user);
        while (current != null && LocalDate.now().isAfter(current.end)) {
            if (current.autoRenew && account.balance.compareTo(current.plan.price) >= 0) {
                account.balance = account.balance.subtract(current.plan.price);
                current.end = current.end.plusDays(current.plan.days);
                current.minutesLeft = current.plan.minutes;
            } else {
                subscriptions.remove(account.user);
                current = null;
            }
        }
        return current;
    }

    private String addFund(Map<String, String> p) {
        if ("paypal".equals(p.get("paymentType"))) return credit(p, "PayPal Payment", "PayPal");
        String user = p.get("user");
        String nonce = p.get("nonce");
        if (nonce == null || nonce.isEmpty()) return nonce(user, 110);
        int code = check(user, nonce, p.get("password"));
        if (code != 0) return "status=" + code;
        Switchboard.Account account = switchboard.accounts.get(user);
        String type = String.valueOf(p.get("type"));
        if (type.equals("rechargeHistory")) {
            StringBuilder reply = new StringBuilder("status=122<br>date,type,amount,status,rechargeBy");
            List<String> lines = history.getOrDefault(user, new ArrayList<>());
            int count = p.containsKey("historyCount") ? Integer.parseInt(p.get("historyCount")) : lines.size();
            for (String line : lines.subList(0, Math.min(count, lines.size()))) {
                reply.append("<br>").append(line);
            }
            return reply.toString();
        }
        if (type.equals("recharge") && "1".equals(p.get("paymentType"))) {
            BigDecimal value = vouchers.remove(String.valueOf(p.get("cardNo")));
            if (value == null) return "status=119";
            account.balance = account.balance.add(value);
            record(user, "Account Recharge", value, "Card " + p.get("cardNo"));
            return "status=118";
        }
        if (type.equals("balanceTransfer")) {
            Switchboard.Account to = switchboard.accounts.get(String.valueOf(p.get("pinNoToRecharge")));
            BigDecimal amount = decimal(p.get("transferAmount"));
            if (to == null) return "status=103";
            if (amount == null || amount.signum() <= 0 || to == account) return "status=114";
            if (amount.compareTo(account.balance) > 0) return "status=120";
            account.balance = account.balance.subtract(amount);
            to.balance = to.balance.add(amount);
            record(user, "Balance Transferred to " + to.user, amount, user);
            record(to.user, "Balance Received from " + user, amount, user);
            return "status=118";
        }
        return "status=114";
    }

    private Object picture(Map<String, String> p, Map<String, byte[]> files) throws IOException {
        String user = p.get("username");
        String hash = p.get("hash");
        String request = String.valueOf(p.get("requesttype"));
        if (request.equals("getNonce")) return nonce(user, hash == null ? 110 : pictures.containsKey(hash) ? 111 : 112);
        int code = check(user, p.get("nonce"), p.get("password"));
        if (code != 0) return "status=" + code;
        if (request.equals("uploadImage")) {
            if (hash != null && files.containsKey("imageFile")) pictures.put(hash, files.get("imageFile"));
            if (hash == null || !pictures.containsKey(hash)) return "status=113";
            switchboard.accounts.get(user).pictureHash = hash;
            if (presence != null) presence.changed(user);
            return "status=0";
        }
        if (request.equals("downloadImage")) {
            Switchboard.Account target = switchboard.accounts.get(p.containsKey("targetUsername") ? p.get("targetUsername") : user);
            return target == null ? "status=114" : target.pictureHash.isEmpty() ? "status=115" : pictures.get(target.pictureHash);
        }
        return "status=114";
    }

    private String nonce(String user, int status) {
        String nonce = Long.toHexString(random.nextLong());
        nonces.put(nonce, String.valueOf(user));
        return "status=" + status + ",nonce=" + nonce;
    }

    /** 0 when the nonce was given to this known user and the password is md5(nonce + user + password). */
    private int check(String user, String nonce, String password) {
        Switchboard.Account account = user == null ? null : switchboard.accounts.get(user);
        if (account == null) return 109;
        if (!user.equals(nonces.get(nonce))) return 106;
        return Switchboard.md5(nonce + user + account.password).equals(password) ? 0 : 108;
    }

    private void record(String user, String type, BigDecimal amount, String by) {
        history.computeIfAbsent(user, u -> new ArrayList<>()).add(0,
                LocalDateTime.now().format(HISTORY_TIME) + "," + type + "," + amount.toPlainString() + ",Success," + by);
    }

    private static BigDecimal decimal(String text) {
        try {
            return new BigDecimal(text.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void parseForm(String form, Map<String, String> into) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** Fields of a multipart/form-data body; parts with a file name go to files. */
    private static void parseMultipart(byte[] body, String type, Map<String, String> fields, Map<String, byte[]> files) {
        String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int at = indexOf(data, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            int next = indexOf(data, delimiter, start);
            int content = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || content < 0 || content > next) break;
            String headers = new String(data, start, content - start, StandardCharsets.ISO_8859_1);
            int name = headers.indexOf("name=\"") + 6;
            String key = headers.substring(name, headers.indexOf('"', name));
            byte[] value = Arrays.copyOfRange(data, content + 4, next);
            if (headers.contains("filename=")) {
                files.put(key, value);
            } else {
                fields.put(key, new String(value, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
