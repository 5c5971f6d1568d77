package stubs.switchboard;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the stand-in switch (see Switchboard): presence. PUBLISH keeps the sender's status
 * (X-Presence: available, busy, away or closed) and note (the body), answers 200 with an entity
 * tag (SIP-ETag) and notifies everyone watching the sender. SUBSCRIBE takes a batch of numbers to
 * watch, the body being entries joined with ";", each a number or "Name",...<number>; "*" asks
 * again for everything watched, and Expires 0 stops watching the batch's numbers. It is answered
 * 200 with its own Call-ID, then with a NOTIFY per number. A NOTIFY comes from the watched number
 * and carries X-Presence ("closed" until the number publishes), X-App-User (1 when the number is
 * an account here), X-Picture-Hash (the account's picture) and the note as its body. Only
 * registered watchers are notified; changed(number) notifies those watching it again.
 */
public class Presence {
    /** Account → its status and note. */
    public final Map<String, String[]> published = new ConcurrentHashMap<>();
    /** Watcher → the numbers it watches. */
    public final Map<String, Set<String>> watching = new ConcurrentHashMap<>();
    private final Switchboard switchboard;

    public Presence(Switchboard switchboard) {
        this.switchboard = switchboard;
        switchboard.on("PUBLISH", this::publish);
        switchboard.on("SUBSCRIBE", this::subscribe);
        switchboard.onResponse("NOTIFY", m -> { });
    }

    private void publish(SipMessage m) throws IOException {
        String user = m.user("From");
        published.put(user, new String[] {m.header("X-Presence"), m.body});
        switchboard.send(m.response(200, "OK", "SIP-ETag: " + Long.toHexString(System.nanoTime()) + "\r\nExpires: " + m.header("Expires") + "\r\n", ""), m.source);
        changed(user);
    }

    public void changed(String user) throws IOException {
        for (Map.Entry<String, Set<String>> watcher : watching.entrySet()) {
            if (watcher.getValue().contains(user)) notify(watcher.getKey(), user);
        }
    }

    private void subscribe(SipMessage m) throws IOException {
        Set<String> watched = watching.computeIfAbsent(m.user("From"), k -> ConcurrentHashMap.newKeySet());
        List<String> numbers = new ArrayList<>();
        for (String entry : m.body.split(";")) {
            String number = entry.contains("<") ? entry.substring(entry.indexOf('<') + 1, entry.indexOf('>')) : entry.trim();
            if (number.equals("*")) numbers.addAll(watched);
            else if (!number.isEmpty()) numbers.add(number);
        }
        switchboard.send(m.response(200, "OK", "Expires: " + m.header("Expires") + "\r\n", ""), m.source);
        if (m.header("Expires").equals("0")) {
            watched.removeAll(numbers);
            return;
        }
        watched.addAll(numbers);
        for (String number : numbers) notify(m.user("From"), number);
    }

    private void notify(String watcher, String number) throws IOException {
        Switchboard.Account account = switchboard.accounts.get(watcher);
        if (account == null || account.contact == null) return;
        String[] state = published.getOrDefault(number, new String[] {"closed", ""});
        Switchboard.Account watched = switchboard.accounts.get(number);
        switchboard.send(SipMessage.request("NOTIFY", number, watcher, "127.0.0.1:" + switchboard.getPort(), "Event: presence\r\nX-Presence: "
                + state[0] + "\r\nX-App-User: " + (watched != null ? 1 : 0) + "\r\nX-Picture-Hash: " + (watched != null ? watched.pictureHash : "") + "\r\nContent-Type: text/plain; charset=UTF-8\r\n",
                state[1]), account.contact);
    }
}
